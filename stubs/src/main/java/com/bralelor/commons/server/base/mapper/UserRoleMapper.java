package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.UserRole;
import com.bralelor.commons.server.base.domain.UserRoleExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table user_role (only the
 * statements the module calls).
 */
public interface UserRoleMapper {
    List<UserRole> selectByExample(UserRoleExample example);
}
