/*
 * Builds query conditions on the rows that link IP pools to cloud accounts. Each method hands an
 * SQL fragment, its value and the matching bean property name to addCriterion, then returns the
 * same criteria, so several filters can be chained into one condition set.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class IpPoolAccountExample extends BaseExample<IpPoolAccountExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andCloudAccountIdEqualTo(String value) {
            addCriterion("cloud_account_id =", value, "cloudAccountId");
            return (Criteria) this;
        }

        /**
         * Takes a list so one condition can match any of several account ids through an SQL in
         * test; the list is passed on exactly as given.
         */
        public Criteria andCloudAccountIdIn(List<String> value) {
            addCriterion("cloud_account_id in", value, "cloudAccountId");
            return (Criteria) this;
        }

        public Criteria andIpPoolIdEqualTo(String value) {
            addCriterion("ip_pool_id =", value, "ipPoolId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
