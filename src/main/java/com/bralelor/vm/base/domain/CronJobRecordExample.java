/*
 * Example with no column conditions, so its Criteria can only be created and reported invalid.
 */
package com.bralelor.vm.base.domain;

public class CronJobRecordExample extends BaseExample<CronJobRecordExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
