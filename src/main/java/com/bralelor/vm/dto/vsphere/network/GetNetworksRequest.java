package com.bralelor.vm.dto.vsphere.network;

import com.bralelor.vm.dto.vsphere.VsphereBaseRequest;

/**
 * Network option-list request for a cluster and hosts.
 */
public class GetNetworksRequest extends VsphereBaseRequest {

    private String cluster;

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }
}
