/*
 * Builds filters over the address table by id, address, pool, order item, resource, resource type
 * and status, plus LIKE patterns on the network fields. Each method passes a column test, the
 * value and the property name to addCriterion, then returns the same object cast to Criteria. The
 * cast holds because newCriteria only ever creates Criteria, whose constructor is protected.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VmIpExample extends BaseExample<VmIpExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        /**
         * The dns1, dns2, gateway, mask and ip LIKE filters follow SQL pattern rules. The value
         * "10.0.%" matches every address that starts with "10.0.", and a _ in the value matches
         * any single character.
         */
        public Criteria andDns1Like(String value) {
            addCriterion("dns1 like", value, "dns1");
            return (Criteria) this;
        }

        public Criteria andDns2Like(String value) {
            addCriterion("dns2 like", value, "dns2");
            return (Criteria) this;
        }

        public Criteria andGatewayLike(String value) {
            addCriterion("gateway like", value, "gateway");
            return (Criteria) this;
        }

        public Criteria andIdEqualTo(String value) {
            addCriterion("id =", value, "id");
            return (Criteria) this;
        }

        public Criteria andIdIn(List<String> value) {
            addCriterion("id in", value, "id");
            return (Criteria) this;
        }

        public Criteria andIdNotIn(List<String> value) {
            addCriterion("id not in", value, "id");
            return (Criteria) this;
        }

        public Criteria andIpEqualTo(String value) {
            addCriterion("ip =", value, "ip");
            return (Criteria) this;
        }

        public Criteria andIpIn(List<String> value) {
            addCriterion("ip in", value, "ip");
            return (Criteria) this;
        }

        public Criteria andIpLike(String value) {
            addCriterion("ip like", value, "ip");
            return (Criteria) this;
        }

        public Criteria andIpPoolIdEqualTo(String value) {
            addCriterion("ip_pool_id =", value, "ipPoolId");
            return (Criteria) this;
        }

        /**
         * A list of pool ids reads the addresses of several pools in one query, and adding
         * andStatusEqualTo narrows them to one status.
         */
        public Criteria andIpPoolIdIn(List<String> value) {
            addCriterion("ip_pool_id in", value, "ipPoolId");
            return (Criteria) this;
        }

        public Criteria andMaskLike(String value) {
            addCriterion("mask like", value, "mask");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdEqualTo(String value) {
            addCriterion("order_item_id =", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andOrderItemIdIn(List<String> value) {
            addCriterion("order_item_id in", value, "orderItemId");
            return (Criteria) this;
        }

        public Criteria andResourceIdEqualTo(String value) {
            addCriterion("resource_id =", value, "resourceId");
            return (Criteria) this;
        }

        /**
         * Takes no value because the test is complete as written, so addCriterion receives only
         * the fragment.
         */
        public Criteria andResourceIdIsNull() {
            addCriterion("resource_id is null");
            return (Criteria) this;
        }

        public Criteria andResourceTypeEqualTo(String value) {
            addCriterion("resource_type =", value, "resourceType");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        public Criteria andStatusNotEqualTo(String value) {
            // With <>, a row whose status is null is not returned, because SQL treats a comparison
            // with null as unknown, so rows without a status drop out.
            addCriterion("status <>", value, "status");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
