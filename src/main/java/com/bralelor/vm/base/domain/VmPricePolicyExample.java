/*
 * Filters price entries by platform, region and instance type. It can also require that a region,
 * instance type, instance type price, cpu, memory or disk value be present.
 */
package com.bralelor.vm.base.domain;

import java.math.BigDecimal;

public class VmPricePolicyExample extends BaseExample<VmPricePolicyExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        /**
         * The is-not-null tests take no value and exclude rows where the column is null. Chaining
         * andCpuIsNotNull, andMemoryIsNotNull and andDiskIsNotNull keeps only rows that have all
         * three component figures.
         */
        public Criteria andCpuIsNotNull() {
            addCriterion("cpu is not null");
            return (Criteria) this;
        }

        public Criteria andDiskIsNotNull() {
            addCriterion("disk is not null");
            return (Criteria) this;
        }

        public Criteria andInstanceTypeEqualTo(String value) {
            addCriterion("instance_type =", value, "instanceType");
            return (Criteria) this;
        }

        public Criteria andInstanceTypeIsNotNull() {
            addCriterion("instance_type is not null");
            return (Criteria) this;
        }

        public Criteria andInstanceTypePriceIsNotNull() {
            addCriterion("instance_type_price is not null");
            return (Criteria) this;
        }

        public Criteria andMemoryIsNotNull() {
            addCriterion("memory is not null");
            return (Criteria) this;
        }

        /**
         * Combining platform, region and instance type equality narrows the result to the entries
         * for one instance type in one region. A row with a null region never matches region =.
         */
        public Criteria andPlatformEqualTo(String value) {
            addCriterion("platform =", value, "platform");
            return (Criteria) this;
        }

        public Criteria andRegionEqualTo(String value) {
            addCriterion("region =", value, "region");
            return (Criteria) this;
        }

        public Criteria andRegionIsNotNull() {
            addCriterion("region is not null");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
