/*
 * Builds conditions for querying resource pools by account, id and name, in single-value, in-list,
 * not-equal and pattern forms. Each method hands a column fragment, the value and the property
 * name to addCriterion and returns the same Criteria, so several conditions build up on one
 * object.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class ResourcePoolExample extends BaseExample<ResourcePoolExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAccountIdEqualTo(String value) {
            addCriterion("account_id =", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andAccountIdIn(List<String> values) {
            addCriterion("account_id in", values, "accountId");
            return (Criteria) this;
        }

        public Criteria andIdEqualTo(String value) {
            addCriterion("id =", value, "id");
            return (Criteria) this;
        }

        public Criteria andIdIn(List<String> values) {
            addCriterion("id in", values, "id");
            return (Criteria) this;
        }

        public Criteria andIdNotEqualTo(String value) {
            // Combined with andNameEqualTo, this finds another pool with the same name, for
            // example name = "p1" and id <> the id of the pool being checked.
            addCriterion("id <>", value, "id");
            return (Criteria) this;
        }

        public Criteria andNameEqualTo(String value) {
            addCriterion("name =", value, "name");
            return (Criteria) this;
        }

        public Criteria andNameLike(String value) {
            // The pattern is passed through unchanged, so callers supply any % wildcards.
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
