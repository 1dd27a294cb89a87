/*
 * Declares MyBatis operations for products keyed by a String id. ProductWithBLOBs serves inserts,
 * key lookups, selective updates and the WithBLOBs methods, and the separate Product type serves
 * selectByExample, updateByExample and updateByPrimaryKey.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ProductExample;
import com.bralelor.vm.base.domain.ProductWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductMapper {
    long countByExample(ProductExample example);

    int deleteByExample(ProductExample example);

    int deleteByPrimaryKey(String id);

    int insert(ProductWithBLOBs record);

    int insertSelective(ProductWithBLOBs record);

    List<ProductWithBLOBs> selectByExampleWithBLOBs(ProductExample example);

    List<Product> selectByExample(ProductExample example);

    ProductWithBLOBs selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ProductWithBLOBs record, @Param("example") ProductExample example);

    int updateByExampleWithBLOBs(@Param("record") ProductWithBLOBs record, @Param("example") ProductExample example);

    int updateByExample(@Param("record") Product record, @Param("example") ProductExample example);

    int updateByPrimaryKeySelective(ProductWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(ProductWithBLOBs record);

    /**
     * Takes a Product rather than a ProductWithBLOBs, the same type updateByExample takes, so both
     * plain update paths share one record type.
     */
    int updateByPrimaryKey(Product record);
}
