package com.bralelor.commons.server.model;

import java.io.Serializable;

/** Stand-in for the platform's shared library (com.bralelor.commons): count of virtual machines of one region/zone of a cloud account. */
public class ClusterVmStatistics implements Serializable {
    private String region;
    private String zone;
    private Integer vmCount;

    private static final long serialVersionUID = 1L;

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

    public Integer getVmCount() {
        return vmCount;
    }

    public void setVmCount(Integer vmCount) {
        this.vmCount = vmCount;
    }
}
