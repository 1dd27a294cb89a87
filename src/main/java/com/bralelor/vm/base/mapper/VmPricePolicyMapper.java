/*
 * Declares MyBatis operations for VmPricePolicy records keyed by String id, with bulk count,
 * select, update and delete driven by a VmPricePolicyExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.VmPricePolicy;
import com.bralelor.vm.base.domain.VmPricePolicyExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmPricePolicyMapper {
    long countByExample(VmPricePolicyExample example);

    int deleteByExample(VmPricePolicyExample example);

    int deleteByPrimaryKey(String id);

    /**
     * Both insert methods return the row count MyBatis reports for the insert statement.
     */
    int insert(VmPricePolicy record);

    int insertSelective(VmPricePolicy record);

    List<VmPricePolicy> selectByExample(VmPricePolicyExample example);

    /**
     * Yields null when no policy row has the id.
     */
    VmPricePolicy selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") VmPricePolicy record, @Param("example") VmPricePolicyExample example);

    int updateByExample(@Param("record") VmPricePolicy record, @Param("example") VmPricePolicyExample example);

    int updateByPrimaryKeySelective(VmPricePolicy record);

    int updateByPrimaryKey(VmPricePolicy record);
}
