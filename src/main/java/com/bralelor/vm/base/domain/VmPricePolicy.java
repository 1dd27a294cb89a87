/*
 * Holds one price entry for an instance type in a platform region, with a price for the instance
 * type and separate cpu, memory and disk figures. String setters trim their input and keep null,
 * while the amounts are BigDecimal and stored as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;
import java.math.BigDecimal;

public class VmPricePolicy implements Serializable {
    private String id;

    private String platform;

    private String region;

    private String instanceType;

    /**
     * BigDecimal keeps decimal amounts exact, but its equals also compares scale, so 1.0 and 1.00
     * are not equal; compareTo treats them as the same price.
     */
    private BigDecimal instanceTypePrice;

    /**
     * cpu, memory and disk may each be null on a row, and VmPricePolicyExample has an is-not-null
     * test for each of them.
     */
    private BigDecimal cpu;

    private BigDecimal memory;

    private BigDecimal disk;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform == null ? null : platform.trim();
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region == null ? null : region.trim();
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType == null ? null : instanceType.trim();
    }

    public BigDecimal getInstanceTypePrice() {
        return instanceTypePrice;
    }

    public void setInstanceTypePrice(BigDecimal instanceTypePrice) {
        this.instanceTypePrice = instanceTypePrice;
    }

    public BigDecimal getCpu() {
        return cpu;
    }

    public void setCpu(BigDecimal cpu) {
        this.cpu = cpu;
    }

    public BigDecimal getMemory() {
        return memory;
    }

    public void setMemory(BigDecimal memory) {
        this.memory = memory;
    }

    public BigDecimal getDisk() {
        return disk;
    }

    public void setDisk(BigDecimal disk) {
        this.disk = disk;
    }
}
