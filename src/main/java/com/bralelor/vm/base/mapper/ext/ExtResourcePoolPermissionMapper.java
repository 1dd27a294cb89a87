/*
 * MyBatis mapper that inserts a whole list of ResourcePoolPermission rows in one call, with the
 * list bound as resourcePoolPermissions.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ResourcePoolPermission;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtResourcePoolPermissionMapper {

    void insertBatch(@Param("resourcePoolPermissions") List<ResourcePoolPermission>  resourcePoolPermissions);
}
