/*
 * Builds query conditions on work job links; its one filter matches an order id, so all links of
 * one order can be loaded together.
 */
package com.bralelor.vm.base.domain;

public class OrchestrateWorkJobRelationExample extends BaseExample<OrchestrateWorkJobRelationExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
