/*
 * Two nullable string properties, an organization id and a workspace id, with plain getters and
 * setters; neither value is checked and no other state is kept.
 */
package com.bralelor.vm.dto.request;

/**
 * Organization / workspace restriction of a cloud server query.
 */
public class CloudServerRequest {

    private String organizationId;
    private String workspaceId;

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
