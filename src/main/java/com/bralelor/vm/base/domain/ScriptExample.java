/*
 * Lets script queries match a name pattern and an exact os. Each method adds one condition through
 * addCriterion and returns the same Criteria.
 */
package com.bralelor.vm.base.domain;

public class ScriptExample extends BaseExample<ScriptExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andNameLike(String value) {
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }

        public Criteria andOsEqualTo(String value) {
            addCriterion("os =", value, "os");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        /**
         * Calls the superclass constructor implicitly, with the same effect as the explicit
         * super() in the other Criteria classes.
         */
        protected Criteria() {
        }
    }
}
