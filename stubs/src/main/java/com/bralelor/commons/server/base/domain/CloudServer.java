package com.bralelor.commons.server.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a virtual machine of a cloud account (row of
 * table cloud_server). The @ApiModelProperty labels are the server attributes offered for automatic tagging
 * (CloudServerService.getClassAttr).
 */
public class CloudServer implements Serializable {
    @ApiModelProperty(value = "虚拟机ID")
    private String id;

    @ApiModelProperty(value = "云账号ID")
    private String accountId;

    @ApiModelProperty(value = "实例ID")
    private String instanceId;

    @ApiModelProperty(value = "实例UUID")
    private String instanceUuid;

    @ApiModelProperty(value = "实例名称")
    private String instanceName;

    @ApiModelProperty(value = "实例类型")
    private String instanceType;

    @ApiModelProperty(value = "实例类型描述")
    private String instanceTypeDescription;

    @ApiModelProperty(value = "实例状态")
    private String instanceStatus;

    @ApiModelProperty(value = "数据中心")
    private String region;

    @ApiModelProperty(value = "集群")
    private String zone;

    @ApiModelProperty(value = "宿主机")
    private String host;

    @ApiModelProperty(value = "主机名")
    private String hostname;

    @ApiModelProperty(value = "操作系统")
    private String os;

    @ApiModelProperty(value = "操作系统版本")
    private String osVersion;

    @ApiModelProperty(value = "操作系统信息")
    private String osInfo;

    @ApiModelProperty(value = "IP地址")
    private String ipArray;

    @ApiModelProperty(value = "公网IP")
    private String remoteIp;

    @ApiModelProperty(value = "管理IP")
    private String managementIp;

    @ApiModelProperty(value = "管理端口")
    private Integer managementPort;

    @ApiModelProperty(value = "CPU")
    private Integer cpu;

    @ApiModelProperty(value = "内存")
    private Integer memory;

    @ApiModelProperty(value = "磁盘")
    private Integer disk;

    @ApiModelProperty(value = "CPU使用率")
    private String cpuUsage;

    @ApiModelProperty(value = "内存使用率")
    private String memoryUsage;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "工作空间ID")
    private String workspaceId;

    @ApiModelProperty(value = "创建时间")
    private Long createTime;

    @ApiModelProperty(value = "更新时间")
    private Long updateTime;

    @ApiModelProperty(value = "最后同步时间")
    private Long lastSyncTimestamp;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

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

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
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

    public String getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(String instanceStatus) {
        this.instanceStatus = instanceStatus;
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

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(String osInfo) {
        this.osInfo = osInfo;
    }

    public String getIpArray() {
        return ipArray;
    }

    public void setIpArray(String ipArray) {
        this.ipArray = ipArray;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getManagementIp() {
        return managementIp;
    }

    public void setManagementIp(String managementIp) {
        this.managementIp = managementIp;
    }

    public Integer getManagementPort() {
        return managementPort;
    }

    public void setManagementPort(Integer managementPort) {
        this.managementPort = managementPort;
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

    public String getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public String getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(String memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
