/*
 * Builds query conditions on task links by order, source item and target item. Each method passes
 * an SQL equality fragment, the value and the bean property name to addCriterion and returns the
 * same criteria, so ends can be combined.
 */
package com.bralelor.vm.base.domain;

public class OrchestratorTaskRelationExample extends BaseExample<OrchestratorTaskRelationExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }

        /**
         * Finds the links leaving one item; andTargetItemIdEqualTo finds those entering one, and
         * chaining both tests for a single edge.
         */
        public Criteria andSourceItemIdEqualTo(String value) {
            addCriterion("source_item_id =", value, "sourceItemId");
            return (Criteria) this;
        }

        public Criteria andTargetItemIdEqualTo(String value) {
            addCriterion("target_item_id =", value, "targetItemId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
