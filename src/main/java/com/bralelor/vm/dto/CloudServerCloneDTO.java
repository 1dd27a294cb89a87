/*
 * Mutable bean that names the VM to copy and the new VM's name and host name. It also carries the
 * cloud account, the network settings for the copy's address, a remark and tags. All fields are
 * plain values with no validation or defaults. Which network fields matter is left to the code
 * that reads the bean, which sees the whole object as one JSON document.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.VmIp;

import java.util.List;

/**
 * One clone of an existing VM: templateId is the source cloud_server id. The whole object is the
 * order item's details JSON and the parameters of the plugin's cloneVm call.
 */
public class CloudServerCloneDTO {

    private String templateId;
    /**
     * A display value carried next to templateId. templateId is the key that names the source.
     */
    private String templateName;
    private String vmName;
    private String hostname;
    private String accountId;
    /**
     * Free-text selector for how the address is set up. Nothing here checks it against ipPool, ip,
     * mask and gateway.
     */
    private String networkDistribution;
    private String ipPool;
    private String ip;
    private String mask;
    private String gateway;
    private String network;
    /**
     * A structured address record held beside the separate ip, mask and gateway strings. Nothing
     * in this class keeps the two in step.
     */
    private VmIp vmIp;
    private String remark;
    /**
     * Tags for the new server, stored as given. A null list and an empty list pass through
     * unchanged.
     */
    private List<ServerTagDTO> tags;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNetworkDistribution() {
        return networkDistribution;
    }

    public void setNetworkDistribution(String networkDistribution) {
        this.networkDistribution = networkDistribution;
    }

    public String getIpPool() {
        return ipPool;
    }

    public void setIpPool(String ipPool) {
        this.ipPool = ipPool;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public VmIp getVmIp() {
        return vmIp;
    }

    public void setVmIp(VmIp vmIp) {
        this.vmIp = vmIp;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<ServerTagDTO> getTags() {
        return tags;
    }

    public void setTags(List<ServerTagDTO> tags) {
        this.tags = tags;
    }
}
