/*
 * Builds query conditions on orders by creation time range, id, start time range or upper bound,
 * status and excluded workspaces. Each method hands an SQL fragment, its value or values and the
 * bean property name to addCriterion and returns the same criteria, so the filters chain into one
 * condition set.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrderExample extends BaseExample<OrderExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        /**
         * SQL between includes both ends, so value1 of 100 and value2 of 200 match creation times
         * 100 and 200 as well as those in between; value1 must be the lower bound or nothing
         * matches.
         */
        public Criteria andCreateTimeBetween(Long value1, Long value2) {
            addCriterion("create_time between", value1, value2, "createTime");
            return (Criteria) this;
        }

        public Criteria andIdEqualTo(String value) {
            addCriterion("id =", value, "id");
            return (Criteria) this;
        }

        public Criteria andStartTimeBetween(Long value1, Long value2) {
            addCriterion("start_time between", value1, value2, "startTime");
            return (Criteria) this;
        }

        /**
         * A strict less-than test: with value 500, an order whose start time is exactly 500 is
         * left out.
         */
        public Criteria andStartTimeLessThan(Long value) {
            addCriterion("start_time <", value, "startTime");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        /**
         * Keeps only orders whose workspace is not in the list; under SQL rules an order with a
         * null workspace id does not match a not in test either.
         */
        public Criteria andWorkspaceIdNotIn(List<String> values) {
            addCriterion("workspace_id not in", values, "workspaceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            // Calls the GeneratedCriteria constructor explicitly; the effect is the same as the
            // implicit call in the other Criteria classes.
            super();
        }
    }
}
