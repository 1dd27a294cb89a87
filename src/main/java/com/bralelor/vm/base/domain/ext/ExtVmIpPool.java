/*
 * Adds a network id and an available IP count to VmIpPool. The count is an Integer, so it stays
 * null until set, unlike a primitive, which would start at 0.
 */
package com.bralelor.vm.base.domain.ext;

import com.bralelor.vm.base.domain.VmIpPool;

public class ExtVmIpPool extends VmIpPool {
    private String networkId;
    private Integer availableIpCount;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public Integer getAvailableIpCount() {
        return availableIpCount;
    }

    public void setAvailableIpCount(Integer availableIpCount) {
        this.availableIpCount = availableIpCount;
    }
}
