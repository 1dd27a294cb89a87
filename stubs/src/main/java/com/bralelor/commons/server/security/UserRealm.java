package com.bralelor.commons.server.security;

import com.bralelor.commons.server.base.domain.User;
import com.bralelor.commons.server.base.mapper.UserMapper;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.model.SessionUser;
import com.bralelor.commons.server.utils.SessionUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the Shiro realm over the platform's users
 * (table user, password = MD5 hex, status 'active'), their roles (user_role, role) and the roles' permissions
 * (role_permission; a role extending ADMIN holds every permission). Signs in with a user id and password, or with
 * an SSO session id (BearerToken, see SsoSessionHandler). On sign-in the SessionUser is put into the Shiro session.
 * The user acts in one of its roles: the one held in user.last_source_id, else the highest one.
 */
public class UserRealm extends AuthorizingRealm {
    private static final String CURRENT_ROLE = "SELECT ur.role_id, ur.source_id, COALESCE(r.parent_id, ur.role_id) AS parent_role_id,"
            + " w.organization_id AS workspace_organization_id"
            + " FROM user_role ur JOIN `user` u ON u.id = ur.user_id LEFT JOIN role r ON r.id = ur.role_id"
            + " LEFT JOIN workspace w ON w.id = ur.source_id WHERE ur.user_id = ?"
            + " ORDER BY (ur.source_id <=> u.last_source_id) DESC, FIELD(COALESCE(r.parent_id, ur.role_id), 'ADMIN', 'ORGADMIN', 'USER')"
            + " LIMIT 1";
    private static final String MESSAGE = "incorrect user or password";

    @Lazy
    @Resource
    private UserMapper userMapper;
    @Lazy
    @Resource
    private JdbcTemplate jdbcTemplate;

    public UserRealm() {
        setAuthenticationTokenClass(AuthenticationToken.class);
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        String userId = token instanceof BearerToken
                ? SsoSessionHandler.getUserId(((BearerToken) token).getToken()) : ((UsernamePasswordToken) token).getUsername();
        User user = userId == null ? null : userMapper.selectByPrimaryKey(userId);
        if (user == null) {
            throw new UnknownAccountException(MESSAGE);
        }
        if (token instanceof UsernamePasswordToken
                && !new Md5Hash(new String(((UsernamePasswordToken) token).getPassword())).toHex().equals(user.getPassword())) {
            throw new IncorrectCredentialsException(MESSAGE);
        }
        if (!"active".equals(user.getStatus())) {
            throw new DisabledAccountException();
        }
        Map<String, Object> role = currentRole(user.getId());
        if (role == null) {
            throw new AuthenticationException("the user has no role");
        }
        SessionUser sessionUser = new SessionUser();
        sessionUser.setId(user.getId());
        sessionUser.setName(user.getName());
        sessionUser.setParentRoleId((String) role.get("parent_role_id"));
        if (RoleConstants.Id.ORGADMIN.name().equals(sessionUser.getParentRoleId())) {
            sessionUser.setOrganizationId((String) role.get("source_id"));
        } else if (RoleConstants.Id.USER.name().equals(sessionUser.getParentRoleId())) {
            sessionUser.setWorkspaceId((String) role.get("source_id"));
            sessionUser.setOrganizationId((String) role.get("workspace_organization_id"));
        }
        SecurityUtils.getSubject().getSession().setAttribute(SessionUtils.SESSION_USER, sessionUser);
        return new SimpleAuthenticationInfo(user.getId(), token.getCredentials(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        Map<String, Object> role = currentRole((String) principals.getPrimaryPrincipal());
        if (role == null) {
            return info;
        }
        info.addRole((String) role.get("role_id"));
        info.addRole((String) role.get("parent_role_id"));
        if (RoleConstants.Id.ADMIN.name().equals(role.get("parent_role_id"))) {
            info.addStringPermission("*");
        } else {
            info.addStringPermissions(jdbcTemplate.queryForList("SELECT permission FROM role_permission WHERE role_id = ?",
                    String.class, role.get("role_id")));
        }
        return info;
    }

    private Map<String, Object> currentRole(String userId) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(CURRENT_ROLE, userId);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
