package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a hypervisor host (cpu in MHz, memory in MB). */
public class F2CHost {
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
}
