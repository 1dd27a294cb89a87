/*
 * Serializable record linking a host, by id and name, to a network in a given cluster and
 * datacenter for one account, with its sync time. CloudHostNetworkMappingExample filters these
 * rows by account, row id or network id.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class CloudHostNetworkMapping implements Serializable {
    private String id;
    private String accountId;
    private String cluster;
    private String datacenter;
    /**
     * hostId and hostName are stored side by side; nothing here keeps them consistent with each
     * other.
     */
    private String hostId;
    private String hostName;
    private String networkId;
    private String networkName;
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

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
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

    public Long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Long syncTime) {
        this.syncTime = syncTime;
    }
}
