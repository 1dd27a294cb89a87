/*
 * Declares MyBatis operations for ProductGroupPermission records keyed by a String id, with count,
 * delete, insert, select and update either by key or by a ProductGroupPermissionExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ProductGroupPermission;
import com.bralelor.vm.base.domain.ProductGroupPermissionExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductGroupPermissionMapper {
    long countByExample(ProductGroupPermissionExample example);

    int deleteByExample(ProductGroupPermissionExample example);

    int deleteByPrimaryKey(String id);

    int insert(ProductGroupPermission record);

    int insertSelective(ProductGroupPermission record);

    List<ProductGroupPermission> selectByExample(ProductGroupPermissionExample example);

    ProductGroupPermission selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ProductGroupPermission record, @Param("example") ProductGroupPermissionExample example);

    int updateByExample(@Param("record") ProductGroupPermission record, @Param("example") ProductGroupPermissionExample example);

    int updateByPrimaryKeySelective(ProductGroupPermission record);

    int updateByPrimaryKey(ProductGroupPermission record);
}
