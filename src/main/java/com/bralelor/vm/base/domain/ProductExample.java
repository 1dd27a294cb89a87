/*
 * Builds conditions for querying products by a list of ids, a name pattern, platform, status, an
 * excluded status and type. Each method passes a column fragment, the value and the property name
 * to addCriterion and returns the same Criteria, so calls like
 * andPlatformEqualTo(p).andStatusEqualTo(s) chain on one object.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class ProductExample extends BaseExample<ProductExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andIdIn(List<String> values) {
            addCriterion("id in", values, "id");
            return (Criteria) this;
        }

        public Criteria andNameLike(String value) {
            // The pattern is passed unchanged, so the caller adds % wildcards, for example "%web%"
            // to match names containing "web".
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }

        public Criteria andPlatformEqualTo(String value) {
            addCriterion("platform =", value, "platform");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        public Criteria andStatusNotEqualTo(String value) {
            // Under standard SQL, <> never matches rows whose status is null.
            addCriterion("status <>", value, "status");
            return (Criteria) this;
        }

        public Criteria andTypeEqualTo(String value) {
            addCriterion("type =", value, "type");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
