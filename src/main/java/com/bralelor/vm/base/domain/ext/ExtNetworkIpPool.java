/*
 * Extends CloudNetwork with the account name, IP pool count and ids, and cluster and datacenter
 * names that belong to a network. fromCloudNetwork builds one from a plain CloudNetwork, and
 * callers then fill the extra fields through the setters. ipPoolCount is a separate value; the
 * class never derives it from the length of ipPoolIds.
 */
package com.bralelor.vm.base.domain.ext;

import com.bralelor.vm.base.domain.CloudNetwork;

public class ExtNetworkIpPool extends CloudNetwork {
    /**
     * 网络归属的云账号名
     */
    private String cloudAccountName;
    /**
     * ip池数量
     */
    private int ipPoolCount;
    /**
     * ip池ids
     */
    private String[] ipPoolIds;
  /**
   * 集群名称
   */
    private String[] clusterNames;
    /**
     * 数据中心名称
     */
    private String[] datacenterNames;


    /**
     * Copies nine properties one by one into a new instance and returns it. The five extra fields
     * stay unset: null for the arrays and the name, 0 for ipPoolCount. A null argument throws
     * NullPointerException at the first getter call.
     */
    public static ExtNetworkIpPool fromCloudNetwork(CloudNetwork cloudNetwork) {
        ExtNetworkIpPool extNetworkIpPool = new ExtNetworkIpPool();
        extNetworkIpPool.setNetworkName(cloudNetwork.getNetworkName());
        extNetworkIpPool.setCloudCredentialId(cloudNetwork.getCloudCredentialId());
        extNetworkIpPool.setCloudProviderName(cloudNetwork.getCloudProviderName());
        extNetworkIpPool.setCreateTime(cloudNetwork.getCreateTime());
        extNetworkIpPool.setNetworkId(cloudNetwork.getNetworkId());
        extNetworkIpPool.setId(cloudNetwork.getId());
        extNetworkIpPool.setLastSyncTimestamp(cloudNetwork.getLastSyncTimestamp());
        extNetworkIpPool.setOtherName(cloudNetwork.getOtherName());
        extNetworkIpPool.setSwitchName(cloudNetwork.getSwitchName());
        return extNetworkIpPool;
    }

    public String getCloudAccountName() {
        return cloudAccountName;
    }

    public void setCloudAccountName(String cloudAccountName) {
        this.cloudAccountName = cloudAccountName;
    }

    public int getIpPoolCount() {
        return ipPoolCount;
    }

    public void setIpPoolCount(int ipPoolCount) {
        this.ipPoolCount = ipPoolCount;
    }


    /**
     * The getters and setters for all three arrays hold the caller's array itself, not a copy, so
     * changing its elements later also changes this object.
     */
    public String[] getIpPoolIds() {
        return ipPoolIds;
    }

    public void setIpPoolIds(String[] ipPoolIds) {
        this.ipPoolIds = ipPoolIds;
    }

    public String[] getClusterNames() {
        return clusterNames;
    }

    public void setClusterNames(String[] clusterNames) {
        this.clusterNames = clusterNames;
    }

    public String[] getDatacenterNames() {
        return datacenterNames;
    }

    public void setDatacenterNames(String[] datacenterNames) {
        this.datacenterNames = datacenterNames;
    }
}
