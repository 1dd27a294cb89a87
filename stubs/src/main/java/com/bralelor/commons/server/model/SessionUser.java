package com.bralelor.commons.server.model;

import java.io.Serializable;

/** Stand-in for the platform's shared library (com.bralelor.commons): the signed-in user kept in the Shiro session (see SessionUtils). */
public class SessionUser implements Serializable {
    private String id;
    private String name;
    private String parentRoleId;
    private String organizationId;
    private String workspaceId;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentRoleId() {
        return parentRoleId;
    }

    public void setParentRoleId(String parentRoleId) {
        this.parentRoleId = parentRoleId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
}
