package com.bralelor.commons.server.constants;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): host metrics. The value of constant X is read
 * from the plugin's F2CEntityPerfMetric.getX().
 */
public enum HostMetricName {
    CpuUsage("host_cpu_usage"),
    MemoryUsage("host_memory_usage"),
    DiskReadRate("host_disk_read_rate"),
    DiskWriteRate("host_disk_write_rate"),
    NetworkInRate("host_network_in_rate"),
    NetworkOutRate("host_network_out_rate");

    private final F2CMetricName f2CMetricName;

    HostMetricName(String name) {
        this.f2CMetricName = new F2CMetricName(name);
    }

    public F2CMetricName getF2CMetricName() {
        return f2CMetricName;
    }
}
