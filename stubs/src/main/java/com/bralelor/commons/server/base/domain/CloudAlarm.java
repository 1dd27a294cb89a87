/*
 * Plain serializable bean; lastSyncTimestamp is a Long, so it stays null until set.
 */
package com.bralelor.commons.server.base.domain;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): an alarm of a cloud account (row of table
 * cloud_alarm).
 */
public class CloudAlarm implements Serializable {
    private String id;
    private String accountId;
    private String description;
    private String status;
    private Long lastSyncTimestamp;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
