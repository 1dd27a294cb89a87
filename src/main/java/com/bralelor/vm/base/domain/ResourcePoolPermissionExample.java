/*
 * Builds conditions to find resource pool permission rows by pool, by a list of pools, by source
 * or by type. Each method adds one condition through addCriterion and returns the same Criteria,
 * so, for example, andSourceIdEqualTo(s).andTypeEqualTo(t) chain on one object.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class ResourcePoolPermissionExample extends BaseExample<ResourcePoolPermissionExample.Criteria> {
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
            // One call covers the whole list, so permissions for several pools come back from one
            // query instead of one query per pool.
            addCriterion("resource_pool_id in", values, "resourcePoolId");
            return (Criteria) this;
        }

        public Criteria andSourceIdEqualTo(String value) {
            addCriterion("source_id =", value, "sourceId");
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
