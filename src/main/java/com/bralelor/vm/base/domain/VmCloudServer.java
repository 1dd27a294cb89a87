/*
 * Serializable set of extra attributes for one cloud server, keyed by cloudServerId: product,
 * applicant, expiry time, cluster and host group. String setters trim surrounding whitespace and
 * keep null as null; the expiry time is stored unchanged.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class VmCloudServer implements Serializable {
    @ApiModelProperty(value = "虚拟机ID")
    private String cloudServerId;

    @ApiModelProperty(value = "产品ID")
    private String productId;

    @ApiModelProperty(value = "申请人")
    private String applyUser;

    /**
     * Boxed Long, so a server with no expiry set holds null rather than 0.
     */
    @ApiModelProperty(value = "到期时间")
    private Long expiredTime;

    @ApiModelProperty(value = "所属集群")
    private String appCluster;

    @ApiModelProperty(value = "所属主机组")
    private String appRole;

    private static final long serialVersionUID = 1L;

    public String getCloudServerId() {
        return cloudServerId;
    }

    /**
     * Because the id is trimmed on the way in, an id read back may differ from the one passed in
     * by its outer whitespace.
     */
    public void setCloudServerId(String cloudServerId) {
        this.cloudServerId = cloudServerId == null ? null : cloudServerId.trim();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? null : productId.trim();
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser == null ? null : applyUser.trim();
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getAppCluster() {
        return appCluster;
    }

    /**
     * Cluster and host group are plain trimmed strings; this class does not check that either
     * refers to an existing entry.
     */
    public void setAppCluster(String appCluster) {
        this.appCluster = appCluster == null ? null : appCluster.trim();
    }

    public String getAppRole() {
        return appRole;
    }

    public void setAppRole(String appRole) {
        this.appRole = appRole == null ? null : appRole.trim();
    }
}
