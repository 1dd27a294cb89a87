package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): resource types of operation logs and tags. */
public enum ResourceTypeConstants {
    WORKSPACE, ORGANIZATION, CLOUD_ACCOUNT, VIRTUALMACHINE, CLOUD_DISK, PRICE_POLICY, VM_ORDER
}
