/*
 * Filters allocation rows by host, datastore, deleted flag, order and order item, and by update
 * time before or after a given moment.
 */
package com.bralelor.vm.base.domain;

import java.util.Date;
import java.util.List;

public class VmResourceAllocateExample extends BaseExample<VmResourceAllocateExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andDatastoreEqualTo(String value) {
            addCriterion("datastore =", value, "datastore");
            return (Criteria) this;
        }

        /**
         * Pairing andDeletedEqualTo(false) with host and datastore equality selects the
         * non-deleted allocations on one datastore of one host. Rows whose deleted is null are not
         * included.
         */
        public Criteria andDeletedEqualTo(Boolean value) {
            addCriterion("deleted =", value, "deleted");
            return (Criteria) this;
        }

        public Criteria andHostEqualTo(String value) {
            addCriterion("host =", value, "host");
            return (Criteria) this;
        }

        public Criteria andOrderIdEqualTo(String value) {
            addCriterion("order_id =", value, "orderId");
            return (Criteria) this;
        }

        /**
         * Matches rows that carry no order id.
         */
        public Criteria andOrderIdIsNull() {
            addCriterion("order_id is null");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdEqualTo(String value) {
            addCriterion("order_item_id =", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdIn(List<String> values) {
            addCriterion("order_item_id in", values, "orderItemId");
            return (Criteria) this;
        }

        /**
         * Both time tests are strict. andUpdateTimeGreaterThan(t1).andUpdateTimeLessThan(t2) keeps
         * rows with t1 < update_time < t2, so a row stamped exactly at t1 or t2 is left out.
         */
        public Criteria andUpdateTimeGreaterThan(Date value) {
            addCriterion("update_time >", value, "updateTime");
            return (Criteria) this;
        }

        public Criteria andUpdateTimeLessThan(Date value) {
            addCriterion("update_time <", value, "updateTime");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
