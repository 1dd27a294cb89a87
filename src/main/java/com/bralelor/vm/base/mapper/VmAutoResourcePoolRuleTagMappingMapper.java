/*
 * Declares MyBatis operations for VmAutoResourcePoolRuleTagMapping records, which use an Integer
 * primary key where most neighbouring mappers use String. Rows can also be counted, selected,
 * updated or deleted in bulk through a VmAutoResourcePoolRuleTagMappingExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleTagMapping;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleTagMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmAutoResourcePoolRuleTagMappingMapper {
    long countByExample(VmAutoResourcePoolRuleTagMappingExample example);

    int deleteByExample(VmAutoResourcePoolRuleTagMappingExample example);

    /**
     * Takes an Integer key, so a String id from the String-keyed mappers will not compile here.
     */
    int deleteByPrimaryKey(Integer id);

    int insert(VmAutoResourcePoolRuleTagMapping record);

    int insertSelective(VmAutoResourcePoolRuleTagMapping record);

    List<VmAutoResourcePoolRuleTagMapping> selectByExample(VmAutoResourcePoolRuleTagMappingExample example);

    VmAutoResourcePoolRuleTagMapping selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") VmAutoResourcePoolRuleTagMapping record, @Param("example") VmAutoResourcePoolRuleTagMappingExample example);

    int updateByExample(@Param("record") VmAutoResourcePoolRuleTagMapping record, @Param("example") VmAutoResourcePoolRuleTagMappingExample example);

    int updateByPrimaryKeySelective(VmAutoResourcePoolRuleTagMapping record);

    int updateByPrimaryKey(VmAutoResourcePoolRuleTagMapping record);
}
