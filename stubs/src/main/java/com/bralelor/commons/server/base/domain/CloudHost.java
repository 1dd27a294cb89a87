package com.bralelor.commons.server.base.domain;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a host of a cloud account (row of table
 * cloud_host).
 */
public class CloudHost implements Serializable {
    private String id;
    private String accountId;
    private String hostId;
    private String hostName;
    private String region;
    private String zone;
    private Integer numCpuCores;
    private Integer vmCpuCores;
    private Integer vmRunningCpuCores;
    private Integer cpuTotal;
    private Integer cpuAllocated;
    private Integer memoryTotal;
    private Long memoryAllocated;
    private Long vmRunningMemoryTotal;
    private String cpuUsage;
    private String memoryUsage;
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

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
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

    public Integer getNumCpuCores() {
        return numCpuCores;
    }

    public void setNumCpuCores(Integer numCpuCores) {
        this.numCpuCores = numCpuCores;
    }

    public Integer getVmCpuCores() {
        return vmCpuCores;
    }

    public void setVmCpuCores(Integer vmCpuCores) {
        this.vmCpuCores = vmCpuCores;
    }

    public Integer getVmRunningCpuCores() {
        return vmRunningCpuCores;
    }

    public void setVmRunningCpuCores(Integer vmRunningCpuCores) {
        this.vmRunningCpuCores = vmRunningCpuCores;
    }

    public Integer getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(Integer cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public Integer getCpuAllocated() {
        return cpuAllocated;
    }

    public void setCpuAllocated(Integer cpuAllocated) {
        this.cpuAllocated = cpuAllocated;
    }

    public Integer getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(Integer memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public Long getMemoryAllocated() {
        return memoryAllocated;
    }

    public void setMemoryAllocated(Long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;
    }

    public Long getVmRunningMemoryTotal() {
        return vmRunningMemoryTotal;
    }

    public void setVmRunningMemoryTotal(Long vmRunningMemoryTotal) {
        this.vmRunningMemoryTotal = vmRunningMemoryTotal;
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

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
