/*
 * Builds filters for cluster-network mapping rows; the in-methods take lists, and an empty list is
 * turned into a constant condition by BaseCriteria rather than sent as an empty in ().
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class CloudClusterNetworkMappingExample extends BaseExample<CloudClusterNetworkMappingExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andCloudCredentialIdEqualTo(String value) {
            addCriterion("cloud_credential_id =", value, "cloudCredentialId");
            return (Criteria) this;
        }

        public Criteria andCloudCredentialIdIn(List<String> value) {
            // A non-empty list is stored whole as one list-valued Criterion; an empty list yields
            // 1=0, so no row matches.
            addCriterion("cloud_credential_id in", value, "cloudCredentialId");
            return (Criteria) this;
        }

        public Criteria andIdIn(List<String> value) {
            // Same list handling as the credential filter: andIdIn of an empty list matches no
            // row.
            addCriterion("id in", value, "id");
            return (Criteria) this;
        }

        public Criteria andNetworkIdEqualTo(String value) {
            addCriterion("network_id =", value, "networkId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
