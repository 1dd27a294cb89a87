/*
 * Serializable record that places a datastore, by id and name, in a cluster for one account, with
 * the time it was synced. CloudDatastoreClusterMappingExample filters these rows by account,
 * cluster and datastore id.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class CloudDatastoreClusterMapping implements Serializable {
    private String id;
    private String accountId;
    private String datastoreId;
    private String datastoreName;
    /**
     * Plain cluster string, matched exactly by andClusterEqualTo and excluded by andClusterNotIn.
     */
    private String cluster;
    /**
     * Boxed Long, null until set.
     */
    private Long syncTime;

    /**
     * Fixed serialization version; changing it breaks reading instances written with the old
     * value.
     */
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

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public Long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Long syncTime) {
        this.syncTime = syncTime;
    }
}
