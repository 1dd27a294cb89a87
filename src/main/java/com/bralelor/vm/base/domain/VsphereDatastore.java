/*
 * Holds one datastore as last synced for an account: its datastore id and name, region, storage
 * and type labels, parent, capacity and free space, provisioned amount, a limit, whether several
 * hosts can reach it, and the time of the last sync. String setters trim and keep null, while
 * numeric and Boolean fields are stored as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VsphereDatastore implements Serializable {
    private String id;

    private String accountId;

    private String datastoreId;

    private String datastoreName;

    private String region;

    private String storageType;

    private String type;

    private String parent;

    /**
     * capacity and freeSpace are Integer while provisioned and datastoreLimit are Long, so the
     * first two top out at 2,147,483,647 in whatever unit the callers use. Multiplying capacity by
     * another int can overflow before the result is widened.
     */
    private Integer capacity;

    private Integer freeSpace;

    private Long provisioned;

    private Long datastoreLimit;

    /**
     * multipleHostAccess is a nullable Boolean, so it can be true, false or unset, and unboxing a
     * null value throws NullPointerException.
     */
    private Boolean multipleHostAccess;

    /**
     * lastSyncTimestamp is a Long with no unit fixed here, and a null value means no sync time has
     * been stored on this object.
     */
    private Long lastSyncTimestamp;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? null : accountId.trim();
    }

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId == null ? null : datastoreId.trim();
    }

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName == null ? null : datastoreName.trim();
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region == null ? null : region.trim();
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType == null ? null : storageType.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent == null ? null : parent.trim();
    }

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public Integer getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Integer freeSpace) {
        this.freeSpace = freeSpace;
    }

    public Long getProvisioned() {
        return provisioned;
    }

    public void setProvisioned(Long provisioned) {
        this.provisioned = provisioned;
    }

    public Long getDatastoreLimit() {
        return datastoreLimit;
    }

    public void setDatastoreLimit(Long datastoreLimit) {
        this.datastoreLimit = datastoreLimit;
    }

    public Boolean getMultipleHostAccess() {
        return multipleHostAccess;
    }

    public void setMultipleHostAccess(Boolean multipleHostAccess) {
        this.multipleHostAccess = multipleHostAccess;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
