/*
 * Builds query conditions on workflows by order id and by status, either one status or any of a
 * list. Each method returns the same criteria, so order and status tests can be combined in one
 * query.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrchestrateWorkflowExample extends BaseExample<OrchestrateWorkflowExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        /**
         * Passes the list to an SQL in test unchanged, so workflows in any of several statuses
         * come back in one query.
         */
        public Criteria andStatusIn(List<String> value) {
            addCriterion("status in", value, "status");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
