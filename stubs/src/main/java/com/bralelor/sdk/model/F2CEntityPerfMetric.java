package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): metrics of a host or machine (usage in %, rates in KB/s). */
public class F2CEntityPerfMetric {
    private F2CEntityType entityType;
    private String hostName;
    private String cloudUniqueId;
    private Long timestamp;
    private Double cpuUsage;
    private Double memoryUsage;
    private Double diskReadRate;
    private Double diskWriteRate;
    private Double networkInRate;
    private Double networkOutRate;

    public F2CEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(F2CEntityType entityType) {
        this.entityType = entityType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getCloudUniqueId() {
        return cloudUniqueId;
    }

    public void setCloudUniqueId(String cloudUniqueId) {
        this.cloudUniqueId = cloudUniqueId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(Double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Double getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(Double memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public Double getDiskReadRate() {
        return diskReadRate;
    }

    public void setDiskReadRate(Double diskReadRate) {
        this.diskReadRate = diskReadRate;
    }

    public Double getDiskWriteRate() {
        return diskWriteRate;
    }

    public void setDiskWriteRate(Double diskWriteRate) {
        this.diskWriteRate = diskWriteRate;
    }

    public Double getNetworkInRate() {
        return networkInRate;
    }

    public void setNetworkInRate(Double networkInRate) {
        this.networkInRate = networkInRate;
    }

    public Double getNetworkOutRate() {
        return networkOutRate;
    }

    public void setNetworkOutRate(Double networkOutRate) {
        this.networkOutRate = networkOutRate;
    }
}
