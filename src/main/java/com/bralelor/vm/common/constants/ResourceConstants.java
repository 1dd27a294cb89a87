/*
 * Lower- and mixed-case enums for IP status, server status, server expiry type and physical
 * machine status.
 */
package com.bralelor.vm.common.constants;

public class ResourceConstants {
    public enum IpStatus {
        available, used;
    }

    public enum ServerStatus {
        Running, Deleted, Stopping, Stopped, Starting, Pending, Failed, Unknown
    }

    public enum ServerExpireType {
        custom, never
    }

    public enum PhysicalMachineStatus {
        active, inactive
    }
}
