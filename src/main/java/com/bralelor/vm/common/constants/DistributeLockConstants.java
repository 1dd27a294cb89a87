/*
 * Names for the two distributed locks, one for IP allocation and one for VM name checks.
 */
package com.bralelor.vm.common.constants;

public enum  DistributeLockConstants {
    ALLOCATE_IP_LOCK,
    VM_NAME_CHECK_LOCK;
}
