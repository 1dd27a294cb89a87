/*
 * Offers a single condition that matches cloud servers whose app_cluster equals the given value.
 * The explicit super() in the Criteria constructor does the same as the implicit call in the other
 * Criteria classes.
 */
package com.bralelor.vm.base.domain;

public class VmCloudServerExample extends BaseExample<VmCloudServerExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAppClusterEqualTo(String value) {
            addCriterion("app_cluster =", value, "appCluster");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
