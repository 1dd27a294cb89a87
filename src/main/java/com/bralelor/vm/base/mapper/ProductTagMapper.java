/*
 * Declares MyBatis operations for ProductTag records keyed by a String id, either by key or by a
 * ProductTagExample argument.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ProductTag;
import com.bralelor.vm.base.domain.ProductTagExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductTagMapper {
    /**
     * Returns a long count of matching rows, so results past the int range are not cut off.
     */
    long countByExample(ProductTagExample example);

    int deleteByExample(ProductTagExample example);

    int deleteByPrimaryKey(String id);

    int insert(ProductTag record);

    int insertSelective(ProductTag record);

    List<ProductTag> selectByExample(ProductTagExample example);

    ProductTag selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ProductTag record, @Param("example") ProductTagExample example);

    int updateByExample(@Param("record") ProductTag record, @Param("example") ProductTagExample example);

    int updateByPrimaryKeySelective(ProductTag record);

    int updateByPrimaryKey(ProductTag record);
}
