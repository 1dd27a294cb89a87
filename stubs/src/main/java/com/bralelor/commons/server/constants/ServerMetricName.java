package com.bralelor.commons.server.constants;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): virtual machine metrics. The value of constant X is read
 * from the plugin's F2CEntityPerfMetric.getX().
 */
public enum ServerMetricName {
    CpuUsage("vm_cpu_usage"),
    MemoryUsage("vm_memory_usage"),
    DiskReadRate("vm_disk_read_rate"),
    DiskWriteRate("vm_disk_write_rate"),
    NetworkInRate("vm_network_in_rate"),
    NetworkOutRate("vm_network_out_rate");

    private final F2CMetricName f2CMetricName;

    ServerMetricName(String name) {
        this.f2CMetricName = new F2CMetricName(name);
    }

    public F2CMetricName getF2CMetricName() {
        return f2CMetricName;
    }
}
