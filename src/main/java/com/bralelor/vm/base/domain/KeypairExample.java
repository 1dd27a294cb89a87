/*
 * Builds query conditions on key pairs, filtering by a name pattern and by workspace; each method
 * returns the same criteria so both filters can be chained.
 */
package com.bralelor.vm.base.domain;

public class KeypairExample extends BaseExample<KeypairExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        /**
         * The value reaches the like test unchanged; this method adds no wildcard, so any pattern
         * characters must already be in it.
         */
        public Criteria andNameLike(String value) {
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
