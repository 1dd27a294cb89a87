/*
 * Declares MyBatis operations for VmConfiguration records keyed by an Integer id. Select and
 * update have WithBLOBs statements alongside the plain ones, for both example-based and key-based
 * access.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmConfiguration;
import com.bralelor.vm.base.domain.VmConfigurationExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmConfigurationMapper {
    long countByExample(VmConfigurationExample example);

    int deleteByExample(VmConfigurationExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(VmConfiguration record);

    int insertSelective(VmConfiguration record);

    List<VmConfiguration> selectByExampleWithBLOBs(VmConfigurationExample example);

    List<VmConfiguration> selectByExample(VmConfigurationExample example);

    /**
     * A single-object result: null when no row has the id, and an exception when the statement
     * returns several rows.
     */
    VmConfiguration selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") VmConfiguration record, @Param("example") VmConfigurationExample example);

    int updateByExampleWithBLOBs(@Param("record") VmConfiguration record, @Param("example") VmConfigurationExample example);

    int updateByExample(@Param("record") VmConfiguration record, @Param("example") VmConfigurationExample example);

    int updateByPrimaryKeySelective(VmConfiguration record);

    /**
     * Kept apart from updateByPrimaryKey, so each caller picks which of the two bound statements
     * writes the record.
     */
    int updateByPrimaryKeyWithBLOBs(VmConfiguration record);

    int updateByPrimaryKey(VmConfiguration record);
}
