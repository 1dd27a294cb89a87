/*
 * Serializable link between a cloud network id and an IP pool id. Every setter trims surrounding
 * whitespace and passes null through unchanged, so stored ids never carry leading or trailing
 * spaces.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class NetworkIpPool implements Serializable {
    @ApiModelProperty(value = "")
    private String id;

    @ApiModelProperty(value = "网络id")
    private String cloudNetworkId;

    @ApiModelProperty(value = "ip池id")
    private String ipPoolId;

    /**
     * An explicit version id means deserialization compares this constant instead of a hash
     * computed from the class structure.
     */
    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getCloudNetworkId() {
        return cloudNetworkId;
    }

    public void setCloudNetworkId(String cloudNetworkId) {
        this.cloudNetworkId = cloudNetworkId == null ? null : cloudNetworkId.trim();
    }

    public String getIpPoolId() {
        return ipPoolId;
    }

    public void setIpPoolId(String ipPoolId) {
        this.ipPoolId = ipPoolId == null ? null : ipPoolId.trim();
    }
}
