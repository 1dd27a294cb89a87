package com.bralelor.commons.server.constants;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the platform-wide name of a monitoring metric,
 * which the per-resource metric enums map their constants to.
 */
public class F2CMetricName {

    private final String name;

    public F2CMetricName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
