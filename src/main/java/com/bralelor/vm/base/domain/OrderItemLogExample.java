/*
 * Builds conditions for querying order item logs by item, by resource, by whether a resource is
 * present, and by result. Each method adds one condition through addCriterion and returns the same
 * Criteria so that calls chain.
 */
package com.bralelor.vm.base.domain;

public class OrderItemLogExample extends BaseExample<OrderItemLogExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andOrderItemIdEqualTo(String value) {
            addCriterion("order_item_id =", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andResourceIdEqualTo(String value) {
            addCriterion("resource_id =", value, "resourceId");
            return (Criteria) this;
        }

        public Criteria andResourceIdIsNotNull() {
            // Uses the one-argument addCriterion form because this condition carries no value.
            addCriterion("resource_id is not null");
            return (Criteria) this;
        }

        public Criteria andResultEqualTo(Boolean value) {
            addCriterion("result =", value, "result");
            return (Criteria) this;
        }
    }

    /**
     * The constructor is protected, so instances come from newCriteria rather than from callers
     * outside the package or subclasses.
     */
    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
