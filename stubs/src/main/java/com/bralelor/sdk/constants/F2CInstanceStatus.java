package com.bralelor.sdk.constants;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): the power states of a machine. */
public enum F2CInstanceStatus {
    Running, Stopped, Deleted, Unknown
}
