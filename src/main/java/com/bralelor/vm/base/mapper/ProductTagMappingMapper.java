/*
 * Declares MyBatis operations for ProductTagMapping records keyed by an Integer id rather than a
 * String, either by key or by a ProductTagMappingExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ProductTagMapping;
import com.bralelor.vm.base.domain.ProductTagMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductTagMappingMapper {
    long countByExample(ProductTagMappingExample example);

    int deleteByExample(ProductTagMappingExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(ProductTagMapping record);

    int insertSelective(ProductTagMapping record);

    List<ProductTagMapping> selectByExample(ProductTagMappingExample example);

    /**
     * Takes a boxed Integer key and returns null when no row has that id.
     */
    ProductTagMapping selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") ProductTagMapping record, @Param("example") ProductTagMappingExample example);

    int updateByExample(@Param("record") ProductTagMapping record, @Param("example") ProductTagMappingExample example);

    int updateByPrimaryKeySelective(ProductTagMapping record);

    int updateByPrimaryKey(ProductTagMapping record);
}
