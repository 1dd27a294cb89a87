/*
 * Filters tag mappings by the rule they belong to, using either one rule id or a list of them. The
 * list form reads the tag keys of many rules in one query instead of one query per rule. Each
 * method returns the Criteria itself for chaining.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VmAutoResourcePoolRuleTagMappingExample extends BaseExample<VmAutoResourcePoolRuleTagMappingExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAutoResourcePoolRuleIdEqualTo(String value) {
            addCriterion("auto_resource_pool_rule_id =", value, "autoResourcePoolRuleId");
            return (Criteria) this;
        }

        public Criteria andAutoResourcePoolRuleIdIn(List<String> value) {
            addCriterion("auto_resource_pool_rule_id in", value, "autoResourcePoolRuleId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
