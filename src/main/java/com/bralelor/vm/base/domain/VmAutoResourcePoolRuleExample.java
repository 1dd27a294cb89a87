/*
 * Builds filters for auto resource pool rules by account, data center and status. Each method
 * hands a column test, its value and the property name to addCriterion, then returns the same
 * object cast to Criteria, so calls chain on one Criteria.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VmAutoResourcePoolRuleExample extends BaseExample<VmAutoResourcePoolRuleExample.Criteria> {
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
            addCriterion("account_id in", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andDataCenterEqualTo(String value) {
            addCriterion("data_center =", value, "dataCenter");
            return (Criteria) this;
        }

        /**
         * Unlike the string status filters of other tables in this package, status here is
         * compared with a Boolean.
         */
        public Criteria andStatusEqualTo(Boolean value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
