/*
 * MyBatis mapper that inserts a list of ProductGroupPermission rows in one call, with the list
 * bound as productGroupPermissions.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ProductGroupPermission;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmExtProductGroupPermissionMapper {

    void batchInsert(@Param("productGroupPermissions") List<ProductGroupPermission> productGroupPermissions);
}
