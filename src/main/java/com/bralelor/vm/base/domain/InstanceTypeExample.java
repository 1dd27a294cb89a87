/*
 * Builds query conditions for instance types; its one filter adds an equality test on the name
 * column and returns the same criteria object, so further conditions can be chained onto it.
 */
package com.bralelor.vm.base.domain;

public class InstanceTypeExample extends BaseExample<InstanceTypeExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andNameEqualTo(String value) {
            addCriterion("name =", value, "name");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
