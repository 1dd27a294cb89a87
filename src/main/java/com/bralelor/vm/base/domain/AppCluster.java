/*
 * Serializable record of an application cluster: its name, type, version and description, plus the
 * user, order, workspace and organization it was applied under, and a creation time.
 * AppClusterExample filters on the same fields by their snake_case column names, such as
 * organization_id for organizationId.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class AppCluster implements Serializable {
    private String id;
    private String name;
    private String type;
    private String version;
    private String description;
    /**
     * applyUser, orderId, workspaceId and organizationId are free strings; nothing in this class
     * checks them against other records.
     */
    private String applyUser;
    private String orderId;
    private String workspaceId;
    private String organizationId;
    /**
     * Boxed Long, null until set, like every other field here.
     */
    private Long createTime;

    /**
     * Fixed serialization version; changing it makes instances serialized with the old value fail
     * to deserialize.
     */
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
