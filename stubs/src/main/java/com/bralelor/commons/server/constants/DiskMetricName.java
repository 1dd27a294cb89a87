package com.bralelor.commons.server.constants;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): cloud disk metrics. The value of constant X is
 * read from the plugin's F2CDiskMetric.getX().
 */
public enum DiskMetricName {
    DiskReadRate("disk_read_rate"),
    DiskWriteRate("disk_write_rate"),
    DiskReadIops("disk_read_iops"),
    DiskWriteIops("disk_write_iops");

    private final F2CMetricName f2CMetricName;

    DiskMetricName(String name) {
        this.f2CMetricName = new F2CMetricName(name);
    }

    public F2CMetricName getF2CMetricName() {
        return f2CMetricName;
    }
}
