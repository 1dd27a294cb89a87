/*
 * Builds conditions for querying resource pool tags by key, value, parent or an excluded id. Each
 * method adds one condition through addCriterion and returns the same Criteria for chaining.
 */
package com.bralelor.vm.base.domain;

public class ResourcePoolTagExample extends BaseExample<ResourcePoolTagExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andIdNotEqualTo(String value) {
            // Combined with the key and value conditions, this finds a tag other than the given
            // one that has the same key and value.
            addCriterion("id <>", value, "id");
            return (Criteria) this;
        }

        public Criteria andParentEqualTo(String value) {
            addCriterion("parent =", value, "parent");
            return (Criteria) this;
        }

        public Criteria andParentIsNull() {
            // Uses the value-less form because SQL needs "is null" here; "parent = null" would
            // match no rows.
            addCriterion("parent is null");
            return (Criteria) this;
        }

        public Criteria andTagKeyEqualTo(String value) {
            addCriterion("tag_key =", value, "tagKey");
            return (Criteria) this;
        }

        public Criteria andTagValueEqualTo(String value) {
            addCriterion("tag_value =", value, "tagValue");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
