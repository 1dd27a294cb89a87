/*
 * Declares MyBatis operations for ProductPermission records keyed by a String id. It works on one
 * ProductPermission type throughout and has no WithBLOBs variants.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ProductPermission;
import com.bralelor.vm.base.domain.ProductPermissionExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProductPermissionMapper {
    long countByExample(ProductPermissionExample example);

    int deleteByExample(ProductPermissionExample example);

    int deleteByPrimaryKey(String id);

    int insert(ProductPermission record);

    int insertSelective(ProductPermission record);

    /**
     * MyBatis returns an empty list, not null, when nothing matches the example.
     */
    List<ProductPermission> selectByExample(ProductPermissionExample example);

    ProductPermission selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ProductPermission record, @Param("example") ProductPermissionExample example);

    int updateByExample(@Param("record") ProductPermission record, @Param("example") ProductPermissionExample example);

    int updateByPrimaryKeySelective(ProductPermission record);

    int updateByPrimaryKey(ProductPermission record);
}
