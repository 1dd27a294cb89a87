/*
 * Base of the host and network option-list requests, which inherit its datacenter id and host name
 * list through plain accessors.
 */
package com.bralelor.vm.dto.vsphere;

import java.util.List;

/**
 * Option-list request of the hypervisor plugin: regionId is the datacenter, hosts the host names.
 */
public class VsphereBaseRequest {

    private String regionId;
    /**
     * Stored by reference and may be null; nothing here removes duplicate names.
     */
    private List<String> hosts;

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
