/*
 * Strategies for placing machines in a resource pool, with a tolerant lookup from a string.
 */
package com.bralelor.vm.common.constants;

public enum ResourcePoolStrategyType {

    RANDOM,DISPERSION,CONCENTRATED;
    public static final String KEY_WORD = "deploy_policy";
    /**
     * Matches enum names ignoring case, so "random" gives RANDOM. Null or an unknown string
     * returns DISPERSION.
     */
    public static ResourcePoolStrategyType fromType(String type) {
        for (ResourcePoolStrategyType resourcePoolStrategyType : values()) {
            if (resourcePoolStrategyType.name().equalsIgnoreCase(type)) {
                return resourcePoolStrategyType;
            }
        }
        return DISPERSION;
    }
}
