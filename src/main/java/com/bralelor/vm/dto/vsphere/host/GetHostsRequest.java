/*
 * Extends the base request with a cluster, the DRS choice and a list of network ids, all plain
 * properties that this class stores without checks.
 */
package com.bralelor.vm.dto.vsphere.host;

import com.bralelor.vm.dto.vsphere.VsphereBaseRequest;

import java.util.List;

/**
 * Host option-list request. drsType "drs-flag" with vsphereDrs set asks for DRS placement;
 * network lists network ids every returned host must be connected to.
 */
public class GetHostsRequest extends VsphereBaseRequest {

    private String cluster;
    /**
     * Any string is stored; only the value "drs-flag" named in the class comment is tied to
     * vsphereDrs, and the two setters do not check each other.
     */
    private String drsType;
    private String vsphereDrs;
    /**
     * The setter stores the caller's list by reference, so later changes to it show through here.
     */
    private List<String> network;

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getDrsType() {
        return drsType;
    }

    public void setDrsType(String drsType) {
        this.drsType = drsType;
    }

    public String getVsphereDrs() {
        return vsphereDrs;
    }

    public void setVsphereDrs(String vsphereDrs) {
        this.vsphereDrs = vsphereDrs;
    }

    public List<String> getNetwork() {
        return network;
    }

    public void setNetwork(List<String> network) {
        this.network = network;
    }
}
