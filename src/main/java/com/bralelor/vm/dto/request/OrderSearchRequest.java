/*
 * Four nullable string filters with plain accessors; workspace and organization ids are exact
 * values, not patterns.
 */
package com.bralelor.vm.dto.request;

/**
 * Filter of the order list; id and applyUser are LIKE patterns.
 */
public class OrderSearchRequest {

    /**
     * As a LIKE pattern, the caller supplies any % wildcards; a value with no % or _ matches only
     * rows with exactly that text.
     */
    private String id;
    private String applyUser;
    private String workspaceId;
    private String organizationId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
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
}
