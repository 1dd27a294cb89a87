/*
 * Gives MyBatis access to CloudDatastoreHostMapping records, either by String primary key or in
 * bulk by a CloudDatastoreHostMappingExample. Every method binds to the mapped statement with its
 * name, and the writes return how many rows changed.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CloudDatastoreHostMapping;
import com.bralelor.vm.base.domain.CloudDatastoreHostMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CloudDatastoreHostMappingMapper {
    long countByExample(CloudDatastoreHostMappingExample example);

    int deleteByExample(CloudDatastoreHostMappingExample example);

    int deleteByPrimaryKey(String id);

    int insert(CloudDatastoreHostMapping record);

    int insertSelective(CloudDatastoreHostMapping record);

    List<CloudDatastoreHostMapping> selectByExample(CloudDatastoreHostMappingExample example);

    /**
     * Returns null when no row matches; if the statement ever yielded more than one row, MyBatis
     * would throw instead of choosing one.
     */
    CloudDatastoreHostMapping selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudDatastoreHostMapping record, @Param("example") CloudDatastoreHostMappingExample example);

    int updateByExample(@Param("record") CloudDatastoreHostMapping record, @Param("example") CloudDatastoreHostMappingExample example);

    int updateByPrimaryKeySelective(CloudDatastoreHostMapping record);

    int updateByPrimaryKey(CloudDatastoreHostMapping record);
}
