package com.bralelor.sdk.constants;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): the guest settings a plugin applies itself when it creates a machine. */
public enum InitMethod {
    ALLOCATE_IP, SET_PASSWORD, SET_HOSTNAME, ADD_DOMAIN
}
