package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): capacity of a resource pool's hosts (cpu MHz, memory MB) and datastores (GB). */
public class F2CCapacity {
    private Long cpuTotal;
    private Long cpuUsed;
    private Long memoryTotal;
    private Long memoryUsed;
    private Long storageTotal;
    private Long storageUsed;
    private Long storageProvisioned;
    private Long storageOversoldRatio;

    public Long getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(Long cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public Long getCpuUsed() {
        return cpuUsed;
    }

    public void setCpuUsed(Long cpuUsed) {
        this.cpuUsed = cpuUsed;
    }

    public Long getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(Long memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public Long getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(Long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public Long getStorageTotal() {
        return storageTotal;
    }

    public void setStorageTotal(Long storageTotal) {
        this.storageTotal = storageTotal;
    }

    public Long getStorageUsed() {
        return storageUsed;
    }

    public void setStorageUsed(Long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public Long getStorageProvisioned() {
        return storageProvisioned;
    }

    public void setStorageProvisioned(Long storageProvisioned) {
        this.storageProvisioned = storageProvisioned;
    }

    public Long getStorageOversoldRatio() {
        return storageOversoldRatio;
    }

    public void setStorageOversoldRatio(Long storageOversoldRatio) {
        this.storageOversoldRatio = storageOversoldRatio;
    }
}
