/*
 * Plain serializable bean of nullable boxed fields; memoryAllocated is a Long while memoryTotal is
 * an Integer, so comparing them needs widening and null checks.
 */
package com.bralelor.commons.server.base.domain;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): cluster statistics of a cloud account (row of
 * table cloud_cluster).
 */
public class CloudCluster implements Serializable {
    private String id;
    private String accountId;
    private String region;
    private String zone;
    private Integer hostCount;
    private Integer cpuTotal;
    private Integer memoryTotal;
    private Integer cpuAllocated;
    private Long memoryAllocated;
    private Integer vmRunningCount;
    private Integer vmStoppedCount;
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

    public Integer getHostCount() {
        return hostCount;
    }

    public void setHostCount(Integer hostCount) {
        this.hostCount = hostCount;
    }

    public Integer getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(Integer cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public Integer getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(Integer memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public Integer getCpuAllocated() {
        return cpuAllocated;
    }

    public void setCpuAllocated(Integer cpuAllocated) {
        this.cpuAllocated = cpuAllocated;
    }

    public Long getMemoryAllocated() {
        return memoryAllocated;
    }

    public void setMemoryAllocated(Long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;
    }

    public Integer getVmRunningCount() {
        return vmRunningCount;
    }

    public void setVmRunningCount(Integer vmRunningCount) {
        this.vmRunningCount = vmRunningCount;
    }

    public Integer getVmStoppedCount() {
        return vmStoppedCount;
    }

    public void setVmStoppedCount(Integer vmStoppedCount) {
        this.vmStoppedCount = vmStoppedCount;
    }

    public Long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(Long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
