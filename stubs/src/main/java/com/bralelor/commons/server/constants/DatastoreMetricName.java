package com.bralelor.commons.server.constants;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): datastore metrics. The value of constant X is
 * read from the plugin's F2CDatastoreMetric.getDataStoreX().
 */
public enum DatastoreMetricName {
    FreeSize("datastore_free_size"),
    SpaceUsed("datastore_space_used"),
    TotalSpace("datastore_total_space"),
    Provisioned("datastore_provisioned");

    private final F2CMetricName f2CMetricName;

    DatastoreMetricName(String name) {
        this.f2CMetricName = new F2CMetricName(name);
    }

    public F2CMetricName getF2CMetricName() {
        return f2CMetricName;
    }
}
