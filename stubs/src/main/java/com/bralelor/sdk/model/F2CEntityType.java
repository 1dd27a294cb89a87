package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): the kind of entity a metric belongs to. */
public enum F2CEntityType {
    HOSTSYSTEM, VIRTUALMACHINE
}
