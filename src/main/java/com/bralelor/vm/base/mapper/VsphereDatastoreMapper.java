/*
 * Declares MyBatis operations for VsphereDatastore records, one at a time by String id or in bulk
 * through a VsphereDatastoreExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VsphereDatastore;
import com.bralelor.vm.base.domain.VsphereDatastoreExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VsphereDatastoreMapper {
    long countByExample(VsphereDatastoreExample example);

    int deleteByExample(VsphereDatastoreExample example);

    int deleteByPrimaryKey(String id);

    int insert(VsphereDatastore record);

    int insertSelective(VsphereDatastore record);

    List<VsphereDatastore> selectByExample(VsphereDatastoreExample example);

    /**
     * Yields null when no row carries the id, so the result must be checked before it is
     * dereferenced; if the statement returns more than one row, MyBatis throws.
     */
    VsphereDatastore selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VsphereDatastore record, @Param("example") VsphereDatastoreExample example);

    int updateByExample(@Param("record") VsphereDatastore record, @Param("example") VsphereDatastoreExample example);

    int updateByPrimaryKeySelective(VsphereDatastore record);

    int updateByPrimaryKey(VsphereDatastore record);
}
