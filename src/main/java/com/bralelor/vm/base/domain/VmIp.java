/*
 * Describes one address in an IP pool: the address with its gateway, mask and two DNS servers, a
 * status, and the resource and order item it is assigned to, if any. Identity is the address
 * alone, not the id, and this changes how these records behave in sets and maps.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;
import java.util.Objects;

public class VmIp implements Serializable {
    private String id;
    private String ipPoolId;
    private String ip;
    private String gateway;
    private String mask;
    private String dns1;
    private String dns2;
    private String status;
    private String resourceType;
    private String resourceId;
    /**
     * orderItemId and resourceId are plain nullable strings, and VmIpExample can select rows whose
     * resource_id is null.
     */
    private String orderItemId;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIpPoolId() {
        return ipPoolId;
    }

    public void setIpPoolId(String ipPoolId) {
        this.ipPoolId = ipPoolId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    /** Records are equal when they hold the same address: IpPoolService.allowAddAccount finds the addresses two pools share this way. */
    @Override
    public boolean equals(Object other) {
        // Two records with the same ip but different ids or pools are equal, so adding both to a
        // HashSet keeps only the first. Two records whose ip is null are also equal.
        return other instanceof VmIp && Objects.equals(ip, ((VmIp) other).ip);
    }

    @Override
    public int hashCode() {
        // Hashes only ip, which keeps it consistent with equals; a null ip hashes to 0.
        return Objects.hashCode(ip);
    }
}
