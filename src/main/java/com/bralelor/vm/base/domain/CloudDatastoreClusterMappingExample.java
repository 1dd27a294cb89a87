/*
 * Builds filters for datastore-cluster rows; besides equality it offers an in-list on account and
 * a not-in on cluster, each of which BaseCriteria rewrites when the list is empty.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class CloudDatastoreClusterMappingExample extends BaseExample<CloudDatastoreClusterMappingExample.Criteria> {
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
            // An empty account list gives 1=0, so the query returns no rows.
            addCriterion("account_id in", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andClusterEqualTo(String value) {
            addCriterion("cluster =", value, "cluster");
            return (Criteria) this;
        }

        public Criteria andClusterNotIn(List<String> value) {
            // Because the condition ends with "not in", an empty list gives 1=1, so nothing is
            // excluded and every row passes this condition.
            addCriterion("cluster not in", value, "cluster");
            return (Criteria) this;
        }

        public Criteria andDatastoreIdEqualTo(String value) {
            addCriterion("datastore_id =", value, "datastoreId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
