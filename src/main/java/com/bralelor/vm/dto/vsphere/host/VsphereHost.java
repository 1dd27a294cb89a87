/*
 * Describes one host option and builds a readable capacity summary. Setters fill the four capacity
 * figures, then updateDescription overwrites description from them, so it must run after those
 * setters and again after any later change, or description shows stale figures.
 */
package com.bralelor.vm.dto.vsphere.host;

/**
 * A host option: name is the host name, info the text shown for it. CPU figures are in MHz, memory
 * figures in MB, as in cloud_host.
 */
public class VsphereHost {
    private String name;
    private String description;
    private String info;
    /**
     * Primitive longs, so an unset figure reads as 0, and a total of 0 makes updateDescription
     * leave out that resource's share.
     */
    private long cpuTotal;
    private long cpuAllocated;
    private long memoryTotal;
    private long memoryAllocated;

    public VsphereHost() {
    }

    /**
     * Capacity figures stay 0 until set, and the given description stands until updateDescription
     * replaces it.
     */
    public VsphereHost(String name, String description, String info) {
        this.name = name;
        this.description = description;
        this.info = info;
    }

    /**
     * Rebuilds the description from the capacity figures; a usage share is added only for a
     * non-zero total.
     */
    public void updateDescription() {
        // Replaces any earlier description, including one passed to the constructor.
        description = "CPU总量:" + cpuTotal + "MHz; 已分配CPU:" + cpuAllocated + "MHz; 内存总量:" + memoryTotal + "MB; 已分配内存:" + memoryAllocated + "MB";
        if (cpuTotal > 0) {
            // Multiplying by 100.0 first makes the division floating point; for example 2500 of
            // 8000 MHz gives 31.25, rounded to 31.
            description += "; CPU分配率:" + Math.round(cpuAllocated * 100.0 / cpuTotal) + "%";
        }
        if (memoryTotal > 0) {
            // Same rounding for memory: 12288 of 16384 MB gives 75, and an allocation above the
            // total shows over 100, such as 20000 of 16000 MB giving 125.
            description += "; 内存分配率:" + Math.round(memoryAllocated * 100.0 / memoryTotal) + "%";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public long getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(long cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public long getCpuAllocated() {
        return cpuAllocated;
    }

    public void setCpuAllocated(long cpuAllocated) {
        this.cpuAllocated = cpuAllocated;
    }

    public long getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(long memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public long getMemoryAllocated() {
        return memoryAllocated;
    }

    public void setMemoryAllocated(long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;
    }
}
