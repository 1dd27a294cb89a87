/*
 * Lets tag queries match an exact tag key. The single method adds its condition through
 * addCriterion and returns the same Criteria for chaining.
 */
package com.bralelor.vm.base.domain;

public class ProductTagExample extends BaseExample<ProductTagExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andTagKeyEqualTo(String value) {
            addCriterion("tag_key =", value, "tagKey");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
