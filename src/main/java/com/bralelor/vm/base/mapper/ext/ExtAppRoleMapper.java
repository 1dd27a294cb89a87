/*
 * MyBatis mapper that searches app roles using an AppRoleExample filter and returns DTO rows.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.AppRoleExample;
import com.bralelor.vm.dto.AppRoleDTO;

import java.util.List;

public interface ExtAppRoleMapper {
    List<AppRoleDTO> search(AppRoleExample example);
}
