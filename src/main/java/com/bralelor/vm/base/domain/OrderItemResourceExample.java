/*
 * Builds conditions for querying item-to-resource links by order, by item, by a list of items or
 * by resource. Each method hands a column fragment, the value and the property name to
 * addCriterion and returns the same Criteria, so conditions chain.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrderItemResourceExample extends BaseExample<OrderItemResourceExample.Criteria> {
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
            // Takes the whole list as one value, so a single call adds one condition covering all
            // the given item ids.
            addCriterion("order_item_id in", values, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andResourceIdEqualTo(String value) {
            addCriterion("resource_id =", value, "resourceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
