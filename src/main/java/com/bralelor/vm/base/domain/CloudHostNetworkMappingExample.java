/*
 * Builds filters for host-network rows; equality and in-list conditions on account, plus in-list
 * on row id and equality on network id.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class CloudHostNetworkMappingExample extends BaseExample<CloudHostNetworkMappingExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAccountIdEqualTo(String value) {
            addCriterion("account_id =", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andAccountIdIn(List<String> value) {
            // An empty list gives 1=0 and matches no row.
            addCriterion("account_id in", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andIdIn(List<String> value) {
            // Row ids, not host ids; an empty list likewise matches nothing.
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
