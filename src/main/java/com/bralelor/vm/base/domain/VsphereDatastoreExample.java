/*
 * Builds filter conditions for queries on the datastore table. newCriteria gives the generic
 * BaseExample its concrete Criteria type. Each and… method on GeneratedCriteria passes three
 * things to addCriterion: a column-and-operator fragment, the value, and a property name. It then
 * returns the same object, so calls chain, for example
 * andAccountIdEqualTo("a").andRegionEqualTo("r").
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class VsphereDatastoreExample extends BaseExample<VsphereDatastoreExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * Abstract, so Criteria is the class that gets built. Each method's cast back to Criteria
     * relies on this being an instance of Criteria, which is what newCriteria creates.
     */
    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAccountIdEqualTo(String value) {
            addCriterion("account_id =", value, "accountId");
            return (Criteria) this;
        }

        /**
         * Matches any of the given ids in one condition, where andAccountIdEqualTo matches a
         * single value.
         */
        public Criteria andAccountIdIn(List<String> values) {
            addCriterion("account_id in", values, "accountId");
            return (Criteria) this;
        }

        public Criteria andDatastoreIdEqualTo(String value) {
            addCriterion("datastore_id =", value, "datastoreId");
            return (Criteria) this;
        }

        public Criteria andDatastoreNameEqualTo(String value) {
            addCriterion("datastore_name =", value, "datastoreName");
            return (Criteria) this;
        }

        public Criteria andDatastoreNameIn(List<String> values) {
            addCriterion("datastore_name in", values, "datastoreName");
            return (Criteria) this;
        }

        /**
         * The only not-equal condition here. andLastSyncTimestampNotEqualTo(5L) adds
         * "last_sync_timestamp <>" with the value 5.
         */
        public Criteria andLastSyncTimestampNotEqualTo(Long value) {
            addCriterion("last_sync_timestamp <>", value, "lastSyncTimestamp");
            return (Criteria) this;
        }

        public Criteria andParentEqualTo(String value) {
            addCriterion("parent =", value, "parent");
            return (Criteria) this;
        }

        public Criteria andRegionEqualTo(String value) {
            addCriterion("region =", value, "region");
            return (Criteria) this;
        }

        public Criteria andStorageTypeEqualTo(String value) {
            addCriterion("storage_type =", value, "storageType");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        /**
         * The constructor is protected, so outside this package and its subclasses a Criteria
         * comes from newCriteria.
         */
        protected Criteria() {
            super();
        }
    }
}
