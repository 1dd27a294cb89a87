/*
 * Declares MyBatis operations for VmAutoResourcePoolRule records: the usual example- and key-based
 * create, read, update and delete set, plus two lookups that take an account id, one of them also
 * taking a data center.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmAutoResourcePoolRule;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmAutoResourcePoolRuleMapper {
    long countByExample(VmAutoResourcePoolRuleExample example);

    int deleteByExample(VmAutoResourcePoolRuleExample example);

    int deleteByPrimaryKey(String id);

    int insert(VmAutoResourcePoolRule record);

    int insertSelective(VmAutoResourcePoolRule record);

    List<VmAutoResourcePoolRule> selectByExample(VmAutoResourcePoolRuleExample example);

    /**
     * Returns a boxed Integer, so when the statement returns no row MyBatis yields null rather
     * than 0, and unboxing it unchecked throws a NullPointerException.
     */
    Integer isAccountIdExists(@Param("accountId") String accountId, @Param("dataCenter") String dataCenter);

    VmAutoResourcePoolRule selectByPrimaryKey(String id);

    /**
     * Each result row becomes one String, and an empty result gives an empty list rather than
     * null.
     */
    List<String> selectDataCenter(@Param("accountId") String accountId);

    int updateByExampleSelective(@Param("record") VmAutoResourcePoolRule record, @Param("example") VmAutoResourcePoolRuleExample example);

    int updateByExample(@Param("record") VmAutoResourcePoolRule record, @Param("example") VmAutoResourcePoolRuleExample example);

    int updateByPrimaryKeySelective(VmAutoResourcePoolRule record);

    int updateByPrimaryKey(VmAutoResourcePoolRule record);
}
