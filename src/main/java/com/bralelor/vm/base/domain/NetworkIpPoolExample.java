/*
 * Builds query conditions on the rows that link cloud networks to IP pools, filtering by network
 * id or pool id, singly or from a list. Each method returns the same criteria so filters on both
 * columns can be chained into one condition set.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class NetworkIpPoolExample extends BaseExample<NetworkIpPoolExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andCloudNetworkIdEqualTo(String value) {
            addCriterion("cloud_network_id =", value, "cloudNetworkId");
            return (Criteria) this;
        }

        /**
         * The list is passed on as given, so one condition can match several network ids in a
         * single query.
         */
        public Criteria andCloudNetworkIdIn(List<String> value) {
            addCriterion("cloud_network_id in", value, "cloudNetworkId");
            return (Criteria) this;
        }

        public Criteria andIpPoolIdEqualTo(String value) {
            addCriterion("ip_pool_id =", value, "ipPoolId");
            return (Criteria) this;
        }

        /**
         * Lets a caller fetch the links for several pools at once instead of issuing one query per
         * pool.
         */
        public Criteria andIpPoolIdIn(List<String> value) {
            addCriterion("ip_pool_id in", value, "ipPoolId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
