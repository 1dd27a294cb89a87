package com.bralelor.commons.server.service;

import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.utils.SessionUtils;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): which built-in role (ADMIN, ORGADMIN, USER) a
 * role is or extends (table role, column parent_id).
 */
@Service
public class RoleCommonService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    /** Whether the signed-in user's role extends ADMIN. */
    public boolean isAdmin() {
        return isExtendAdmin(SessionUtils.getUser().getParentRoleId());
    }

    public boolean isExtendAdmin(String roleId) {
        return isExtend(roleId, RoleConstants.Id.ADMIN);
    }

    public boolean isExtendOrgAdmin(String roleId) {
        return isExtend(roleId, RoleConstants.Id.ORGADMIN);
    }

    public boolean isExtendUser(String roleId) {
        return isExtend(roleId, RoleConstants.Id.USER);
    }

    private boolean isExtend(String roleId, RoleConstants.Id builtIn) {
        return builtIn.name().equals(roleId)
                || jdbcTemplate.queryForList("SELECT parent_id FROM role WHERE id = ?", String.class, roleId).contains(builtIn.name());
    }
}
