/*
 * MyBatis mapper that inserts a list of ProductPermission rows in one call, with the list bound as
 * productPermissions.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ProductPermission;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmExtProductPermissionMapper {

    void batchInsert(@Param("productPermissions") List<ProductPermission> productPermissions);
}
