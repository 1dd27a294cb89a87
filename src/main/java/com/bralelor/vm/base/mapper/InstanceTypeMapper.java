/*
 * Declares MyBatis access to InstanceType records. Unlike the other mappers here, its primary key
 * is an Integer, so deleteByPrimaryKey and selectByPrimaryKey take a boxed number. Bulk operations
 * use InstanceTypeExample, and writes return affected-row counts.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.InstanceType;
import com.bralelor.vm.base.domain.InstanceTypeExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface InstanceTypeMapper {
    long countByExample(InstanceTypeExample example);

    int deleteByExample(InstanceTypeExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(InstanceType record);

    int insertSelective(InstanceType record);

    List<InstanceType> selectByExample(InstanceTypeExample example);

    InstanceType selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") InstanceType record, @Param("example") InstanceTypeExample example);

    int updateByExample(@Param("record") InstanceType record, @Param("example") InstanceTypeExample example);

    int updateByPrimaryKeySelective(InstanceType record);

    int updateByPrimaryKey(InstanceType record);
}
