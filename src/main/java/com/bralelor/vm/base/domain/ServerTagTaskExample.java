/*
 * Builds query filters for task records. Its only condition, andStartTimeLessThan, keeps rows
 * whose start_time is strictly below the given value, so a row exactly at the cutoff is left out.
 */
package com.bralelor.vm.base.domain;

public class ServerTagTaskExample extends BaseExample<ServerTagTaskExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andStartTimeLessThan(Long value) {
            addCriterion("start_time <", value, "startTime");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
