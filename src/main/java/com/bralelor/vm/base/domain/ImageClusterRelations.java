/*
 * Serializable record relating a cloud image, by id and name, to a cluster, region and zone for
 * one account, with its datastores and last sync timestamp. ImageClusterRelationsExample filters
 * these rows by account, image, cluster, region and an older-than timestamp.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ImageClusterRelations implements Serializable {
    private String id;
    private String accountId;
    private String cloudImageId;
    private String cloudImageName;
    private String clusterId;
    private String region;
    private String zone;
    /**
     * A single string rather than a list; this class does not split or parse it.
     */
    private String datastores;
    /**
     * Boxed Long, null until set; a row whose value is null is not matched by
     * andLastSyncTimestampLessThan, since a comparison with SQL NULL is never true.
     */
    private Long lastSyncTimestamp;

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

    public String getCloudImageId() {
        return cloudImageId;
    }

    public void setCloudImageId(String cloudImageId) {
        this.cloudImageId = cloudImageId;
    }

    public String getCloudImageName() {
        return cloudImageName;
    }

    public void setCloudImageName(String cloudImageName) {
        this.cloudImageName = cloudImageName;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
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

    public String getDatastores() {
        return datastores;
    }

    public void setDatastores(String datastores) {
        this.datastores = datastores;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
