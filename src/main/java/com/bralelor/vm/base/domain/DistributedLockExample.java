/*
 * Builds filters for lock rows by exact key or resource; each null argument throws at once.
 */
package com.bralelor.vm.base.domain;

public class DistributedLockExample extends BaseExample<DistributedLockExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andKeyEqualTo(String value) {
            // The column name is wrapped in backticks because key is a reserved word in MySQL
            // syntax, so unquoted it would fail to parse.
            addCriterion("`key` =", value, "key");
            return (Criteria) this;
        }

        public Criteria andResourceEqualTo(String value) {
            addCriterion("resource =", value, "resource");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
