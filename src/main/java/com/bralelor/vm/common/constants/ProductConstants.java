/*
 * Product enums: lifecycle status, whitelist or blacklist permission mode, resource type and
 * product type.
 */
package com.bralelor.vm.common.constants;

public class ProductConstants {
    public enum Status {
        ENABLED,
        DISABLED,
        DELETED
    }
    public enum PermissionMode {
        WHITELIST,
        BLACKLIST
    }

    public enum ResourceType {
        vm,
        disk,
        script
    }

    public enum Type {
        STANDARD,
        CLUSTER,
        DAY2,
        USER_CUSTOM
    }
}
