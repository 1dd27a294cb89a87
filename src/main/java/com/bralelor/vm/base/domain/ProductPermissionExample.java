/*
 * Builds conditions to find product-to-group links by group or by product. Each method adds one
 * equality condition through addCriterion and returns the same Criteria, so both filters can be
 * chained to test a single pairing.
 */
package com.bralelor.vm.base.domain;

public class ProductPermissionExample extends BaseExample<ProductPermissionExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andProductGroupIdEqualTo(String value) {
            addCriterion("product_group_id =", value, "productGroupId");
            return (Criteria) this;
        }

        public Criteria andProductIdEqualTo(String value) {
            addCriterion("product_id =", value, "productId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
