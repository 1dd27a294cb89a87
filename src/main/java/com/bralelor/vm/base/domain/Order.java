/*
 * Holds one order as a serializable bean: its type, status, applying user, workspace, process id,
 * description, start and creation times and an extended data string. Every String setter trims
 * surrounding whitespace before storing and lets null through unchanged, so stored values never
 * carry leading or trailing spaces; the Long times are stored as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class Order implements Serializable {
    private String id;

    private String type;

    private String status;

    private String applyUser;

    private String workspaceId;

    private String processId;

    private String description;

    private Long startTime;

    private Long createTime;

    private String extendData;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // For example " ord-1 " is stored as "ord-1", while null stays null instead of throwing; a
        // value of only spaces becomes an empty string, not null.
        this.id = id == null ? null : id.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? null : status.trim();
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser == null ? null : applyUser.trim();
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId == null ? null : workspaceId.trim();
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId == null ? null : processId.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? null : description.trim();
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Times are Longs, so no trimming applies; a null start time is kept as null.
     */
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getExtendData() {
        return extendData;
    }

    public void setExtendData(String extendData) {
        // Trimming applies here too, so whitespace at either end of the extended data is dropped
        // even though it may be a large text block.
        this.extendData = extendData == null ? null : extendData.trim();
    }
}
