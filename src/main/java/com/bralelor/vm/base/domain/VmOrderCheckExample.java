/*
 * Filters order checks by order, by order item with equal, not-equal, in and not-in tests, and by
 * a list of VM names. Chaining andOrderIdEqualTo("o1") with andOrderItemIdNotEqualTo("i1") selects
 * the checks of order o1 other than item i1.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VmOrderCheckExample extends BaseExample<VmOrderCheckExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdEqualTo(String value) {
            addCriterion("order_item_id =", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdIn(List<String> values) {
            addCriterion("order_item_id in", values, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdNotEqualTo(String value) {
            addCriterion("order_item_id <>", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdNotIn(List<String> values) {
            // Rows whose order_item_id is null never pass NOT IN or <>, because SQL treats a
            // comparison with null as unknown.
            addCriterion("order_item_id not in", values, "orderItemId");
            return (Criteria) this;
        }

        /**
         * Matches any row whose vm_name is one of the given names, so a single query covers a
         * whole batch of names.
         */
        public Criteria andVmNameIn(List<String> values) {
            addCriterion("vm_name in", values, "vmName");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
