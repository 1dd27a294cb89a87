/*
 * Builds conditions to find pool-to-network links for one pool, or for any of a list of network
 * ids. Each method adds a condition through addCriterion and returns the same Criteria, so they
 * chain.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class ResourcePoolCloudNetworkMappingExample extends BaseExample<ResourcePoolCloudNetworkMappingExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andNetworkIdIn(List<String> values) {
            addCriterion("network_id in", values, "networkId");
            return (Criteria) this;
        }

        public Criteria andResourcePoolIdEqualTo(String value) {
            addCriterion("resource_pool_id =", value, "resourcePoolId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
