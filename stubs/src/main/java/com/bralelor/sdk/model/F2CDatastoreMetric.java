package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): metrics of a datastore (free and total in bytes, used and provisioned in KB). */
public class F2CDatastoreMetric {
    private String datastoreName;
    private Long dataStoreFreeSize;
    private Long dataStoreSpaceUsed;
    private Long dataStoreTotalSpace;
    private Long dataStoreProvisioned;

    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    public Long getDataStoreFreeSize() {
        return dataStoreFreeSize;
    }

    public void setDataStoreFreeSize(Long dataStoreFreeSize) {
        this.dataStoreFreeSize = dataStoreFreeSize;
    }

    public Long getDataStoreSpaceUsed() {
        return dataStoreSpaceUsed;
    }

    public void setDataStoreSpaceUsed(Long dataStoreSpaceUsed) {
        this.dataStoreSpaceUsed = dataStoreSpaceUsed;
    }

    public Long getDataStoreTotalSpace() {
        return dataStoreTotalSpace;
    }

    public void setDataStoreTotalSpace(Long dataStoreTotalSpace) {
        this.dataStoreTotalSpace = dataStoreTotalSpace;
    }

    public Long getDataStoreProvisioned() {
        return dataStoreProvisioned;
    }

    public void setDataStoreProvisioned(Long dataStoreProvisioned) {
        this.dataStoreProvisioned = dataStoreProvisioned;
    }
}
