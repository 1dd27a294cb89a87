/*
 * Serializable record of a network seen under one cloud credential: its id, name, other name,
 * switch and provider name, with a creation time and a last-sync timestamp. CloudNetworkExample
 * filters these rows by credential, row id, network id and a name pattern.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class CloudNetwork implements Serializable {
    private String id;
    private String cloudCredentialId;
    /**
     * networkId is separate from the row id; CloudNetworkExample filters on each one by its own
     * method.
     */
    private String networkId;
    private String networkName;
    private String otherName;
    private String switchName;
    private String cloudProviderName;
    /**
     * createTime and lastSyncTimestamp are independent boxed Longs, both null until set.
     */
    private Long createTime;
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

    public String getCloudCredentialId() {
        return cloudCredentialId;
    }

    public void setCloudCredentialId(String cloudCredentialId) {
        this.cloudCredentialId = cloudCredentialId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public String getCloudProviderName() {
        return cloudProviderName;
    }

    public void setCloudProviderName(String cloudProviderName) {
        this.cloudProviderName = cloudProviderName;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
