/*
 * Builds conditions to find pool-to-tag links by pool or by tag key, each in single-value and list
 * forms. Every method passes a column fragment, the value and the property name to addCriterion
 * and returns the same Criteria. For example, andTagKeyIn(keys) finds the pools carrying any of
 * several keys.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class ResourcePoolTagMappingExample extends BaseExample<ResourcePoolTagMappingExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andResourcePoolIdEqualTo(String value) {
            addCriterion("resource_pool_id =", value, "resourcePoolId");
            return (Criteria) this;
        }

        public Criteria andResourcePoolIdIn(List<String> values) {
            addCriterion("resource_pool_id in", values, "resourcePoolId");
            return (Criteria) this;
        }

        public Criteria andTagKeyEqualTo(String value) {
            addCriterion("tag_key =", value, "tagKey");
            return (Criteria) this;
        }

        public Criteria andTagKeyIn(List<String> values) {
            addCriterion("tag_key in", values, "tagKey");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
