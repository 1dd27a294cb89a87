/*
 * Filters pools by a list of ids or by a name pattern. andNameLike follows SQL LIKE rules, so
 * "dev%" matches every name starting with "dev", while a bare "dev" matches only that exact name.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VmIpPoolExample extends BaseExample<VmIpPoolExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andIdIn(List<String> value) {
            addCriterion("id in", value, "id");
            return (Criteria) this;
        }

        public Criteria andNameLike(String value) {
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
