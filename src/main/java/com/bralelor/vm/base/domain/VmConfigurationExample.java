/*
 * Filters configuration rows by exact key, by key pattern or by workspace.
 */
package com.bralelor.vm.base.domain;

public class VmConfigurationExample extends BaseExample<VmConfigurationExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andKeyEqualTo(String value) {
            // The backticks quote the column name because key is a reserved word in MySQL, and
            // without them the statement fails to parse.
            addCriterion("`key` =", value, "key");
            return (Criteria) this;
        }

        /**
         * LIKE follows SQL pattern rules, so % and _ in the value act as wildcards.
         */
        public Criteria andKeyLike(String value) {
            addCriterion("`key` like", value, "key");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
