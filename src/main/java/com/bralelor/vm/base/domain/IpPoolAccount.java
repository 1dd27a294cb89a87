/*
 * Serializable link between a cloud account id and an IP pool id, with Swagger annotations
 * describing each field for generated API docs.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class IpPoolAccount implements Serializable {
    @ApiModelProperty(value = "")
    private String id;

    @ApiModelProperty(value = "云账号id")
    private String cloudAccountId;

    @ApiModelProperty(value = "ip池id")
    private String ipPoolId;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    /**
     * The value is stored exactly as given; the two other setters trim surrounding whitespace and
     * keep null as null.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(String cloudAccountId) {
        this.cloudAccountId = cloudAccountId == null ? null : cloudAccountId.trim();
    }

    public String getIpPoolId() {
        return ipPoolId;
    }

    public void setIpPoolId(String ipPoolId) {
        this.ipPoolId = ipPoolId == null ? null : ipPoolId.trim();
    }
}
