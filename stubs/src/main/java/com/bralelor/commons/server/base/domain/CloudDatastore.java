/*
 * Plain serializable bean; id and datastoreId are separate string fields, and every field is null
 * until its setter runs.
 */
package com.bralelor.commons.server.base.domain;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a datastore of a cloud account (row of table
 * cloud_datastore).
 */
public class CloudDatastore implements Serializable {
    private String id;
    private String accountId;
    private String datastoreId;
    private String datastoreName;
    private String region;
    private String zone;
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

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
