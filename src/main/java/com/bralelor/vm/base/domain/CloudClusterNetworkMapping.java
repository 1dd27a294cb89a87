/*
 * Serializable record pairing a network, by id, name and other name, with a cluster and datacenter
 * under one cloud credential, stamped with a sync time. CloudClusterNetworkMappingExample selects
 * these rows by credential, id or network id.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class CloudClusterNetworkMapping implements Serializable {
    private String id;
    /**
     * Matched by CloudClusterNetworkMappingExample both singly and as a list of ids.
     */
    private String cloudCredentialId;
    private String clusterId;
    private String clusterName;
    private String datacenter;
    private String networkId;
    private String networkName;
    private String networkOtherName;
    /**
     * Boxed Long, null until set; every field here starts null.
     */
    private Long syncTime;

    /**
     * Fixed serialization version; changing it breaks deserializing instances written with the old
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

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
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

    public String getNetworkOtherName() {
        return networkOtherName;
    }

    public void setNetworkOtherName(String networkOtherName) {
        this.networkOtherName = networkOtherName;
    }

    public Long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Long syncTime) {
        this.syncTime = syncTime;
    }
}
