/*
 * Holds one datastore or storage pod as the plugin reports it. The fields cover its id, name, data
 * center and kind, its capacity figures, a sharing flag, and the clusters and hosts that reach it.
 * Datastores and pods share this shape, and parent links a datastore to its pod. Nothing in this
 * class ties parent to any other entry.
 */
package com.bralelor.vm.dto;

import java.util.List;

/**
 * A datastore as the hypervisor plugin reports it (getVsphereDataStores). storeType is "datastore"
 * or "StoragePod"; parent is the pod a datastore belongs to.
 */
public class VsphereDatastoreV2DTO {

    private String datastoreId;
    private String datastore;
    private String datacenter;
    /**
     * Tells a single datastore from a pod. It is separate from type, which is set on its own.
     */
    private String storeType;
    private String type;
    private String parent;
    /**
     * Integer, unlike the Long of provisioned and datastoreLimit. Comparing free space with
     * provisioned widens to long, and a null on either side throws on unboxing.
     */
    private Integer capacity;
    private Integer freeSpace;
    private Long provisioned;
    private Long datastoreLimit;
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean multipleHostAccess;
    /**
     * Stored as given; the class does not remove duplicates or sort the entries.
     */
    private List<String> clusters;
    private List<String> hosts;

    public String getDatastoreId() {
        return datastoreId;
    }

    public void setDatastoreId(String datastoreId) {
        this.datastoreId = datastoreId;
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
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

    public List<String> getClusters() {
        return clusters;
    }

    public void setClusters(List<String> clusters) {
        this.clusters = clusters;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
