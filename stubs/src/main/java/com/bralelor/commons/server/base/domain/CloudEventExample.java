package com.bralelor.commons.server.base.domain;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): MyBatis-Generator style query builder for
 * table cloud_event.
 */
public class CloudEventExample extends BaseExample<CloudEventExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAccountIdIn(List<String> values) {
            addCriterion("account_id in", values, "accountId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
