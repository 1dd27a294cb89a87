/*
 * Declares MyBatis operations for ProductGroup records keyed by a String id, each usable either by
 * key or by a ProductGroupExample argument.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ProductGroup;
import com.bralelor.vm.base.domain.ProductGroupExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductGroupMapper {
    long countByExample(ProductGroupExample example);

    int deleteByExample(ProductGroupExample example);

    int deleteByPrimaryKey(String id);

    int insert(ProductGroup record);

    int insertSelective(ProductGroup record);

    List<ProductGroup> selectByExample(ProductGroupExample example);

    /**
     * MyBatis returns null rather than throwing when no row matches a single-object select, so
     * callers must check the result before using it.
     */
    ProductGroup selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ProductGroup record, @Param("example") ProductGroupExample example);

    int updateByExample(@Param("record") ProductGroup record, @Param("example") ProductGroupExample example);

    int updateByPrimaryKeySelective(ProductGroup record);

    int updateByPrimaryKey(ProductGroup record);
}
