package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a datastore (sizes in GB); region is the datacenter, zone the first cluster that mounts it. */
public class F2CDataStore {
    private String dataCenterId;
    private String datastoreId;
    private String datastoreName;
    private String region;
    private String zone;
    private Long capacity;
    private Long freeSpace;
    private Long provisioned;

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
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

    public Long getCapacity() {
        return capacity;
    }

    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public Long getProvisioned() {
        return provisioned;
    }

    public void setProvisioned(Long provisioned) {
        this.provisioned = provisioned;
    }
}
