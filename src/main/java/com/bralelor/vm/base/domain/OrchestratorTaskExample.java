/*
 * Builds query conditions on orchestrator tasks by order id, order item id, a list of order item
 * ids and a list of types. Each method hands an SQL fragment, the value and the bean property name
 * to addCriterion and returns the same criteria, so filters chain into one condition set.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrchestratorTaskExample extends BaseExample<OrchestratorTaskExample.Criteria> {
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

        /**
         * The list is passed on as given to an SQL in test, fetching the tasks of several order
         * items in one query.
         */
        public Criteria andOrderItemIdIn(List<String> value) {
            addCriterion("order_item_id in", value, "orderItemId");
            return (Criteria) this;
        }

        /**
         * Matches tasks whose type is any entry of the list, for example all tasks of two chosen
         * types within one order when chained after andOrderIdEqualTo.
         */
        public Criteria andTypeIn(List<String> value) {
            addCriterion("type in", value, "type");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
