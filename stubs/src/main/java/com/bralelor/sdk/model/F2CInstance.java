package com.bralelor.sdk.model;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a virtual machine (memory and disk in GB). In JSON its uuid is instanceUUID and its guest OS is os. */
public class F2CInstance {
    private String instanceId;
    @JSONField(name = "instanceUUID")
    private String instanceUuid;
    private String name;
    private String instanceStatus;
    private String instanceType;
    private String instanceTypeDescription;
    private String region;
    private String zone;
    private String host;
    private String hostname;
    private Integer cpu;
    private Integer memory;
    private Integer disk;
    private List<String> ipArray;
    @JSONField(name = "os")
    private String osInfo;
    private String remark;
    private Long createTime;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(String instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getInstanceTypeDescription() {
        return instanceTypeDescription;
    }

    public void setInstanceTypeDescription(String instanceTypeDescription) {
        this.instanceTypeDescription = instanceTypeDescription;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getCpu() {
        return cpu;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public Integer getMemory() {
        return memory;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public Integer getDisk() {
        return disk;
    }

    public void setDisk(Integer disk) {
        this.disk = disk;
    }

    public List<String> getIpArray() {
        return ipArray;
    }

    public void setIpArray(List<String> ipArray) {
        this.ipArray = ipArray;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = osInfo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /** The id the module keeps for the machine: its uuid. */
    public String getResourceId() {
        return instanceUuid;
    }
}
