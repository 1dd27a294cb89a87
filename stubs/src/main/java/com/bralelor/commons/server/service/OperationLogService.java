package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.model.SessionUser;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.UUIDUtil;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the operation log, one row of table
 * operation_log per call. The user is the signed-in one unless given; off a request there is none.
 */
@Service
public class OperationLogService {
    private static JdbcTemplate jdbcTemplate;

    public OperationLogService(JdbcTemplate jdbcTemplate) {
        OperationLogService.jdbcTemplate = jdbcTemplate;
    }

    public static void log(Workspace workspace, SessionUser user, String resourceId, String resourceName,
                           String resourceType, String operation, String message) {
        insert(workspace == null ? null : workspace.getId(), workspace == null ? null : workspace.getName(), user,
                resourceId, resourceName, resourceType, operation, message);
    }

    public static void log(SessionUser user, String resourceId, String resourceName, String resourceType,
                           String operation, String message) {
        SessionUser operator = user == null ? SessionUtils.getUser() : user;
        insert(operator == null ? null : operator.getWorkspaceId(), null, operator, resourceId, resourceName,
                resourceType, operation, message);
    }

    public static void log(CloudServer cloudServer, String operation, String message) {
        insert(cloudServer.getWorkspaceId(), null, SessionUtils.getUser(), cloudServer.getId(),
                cloudServer.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), operation, message);
    }

    private static void insert(String workspaceId, String workspaceName, SessionUser user, String resourceId,
                               String resourceName, String resourceType, String operation, String message) {
        jdbcTemplate.update("INSERT INTO operation_log (id, workspace_id, workspace_name, user_id, user_name, resource_id,"
                        + " resource_name, resource_type, operation, message, create_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                UUIDUtil.newUUID(), workspaceId, workspaceName, user == null ? null : user.getId(),
                user == null ? null : user.getName(), resourceId, resourceName, resourceType, operation, message,
                System.currentTimeMillis());
    }
}
