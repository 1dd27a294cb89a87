/*
 * Builds query conditions over order items for BaseExample. newCriteria supplies Criteria
 * instances, and each and-method passes a column fragment, the value and the bean property name to
 * addCriterion. Each then returns the same object, so calls chain.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrderItemExample extends BaseExample<OrderItemExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andIdIn(List<String> values) {
            addCriterion("id in", values, "id");
            // The cast holds because newCriteria only creates Criteria objects.
            return (Criteria) this;
        }

        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }

        public Criteria andOrderIdLike(String value) {
            // The value is passed unchanged, so a caller wanting partial matches must add
            // wildcards such as % itself.
            addCriterion("order_id like", value, "orderId");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
