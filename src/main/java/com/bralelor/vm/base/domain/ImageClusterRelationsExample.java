/*
 * Builds filters for image-cluster rows by exact account, image, cluster and region, plus a strict
 * less-than on the last sync timestamp.
 */
package com.bralelor.vm.base.domain;

public class ImageClusterRelationsExample extends BaseExample<ImageClusterRelationsExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAccountIdEqualTo(String value) {
            addCriterion("account_id =", value, "accountId");
            return (Criteria) this;
        }

        public Criteria andCloudImageIdEqualTo(String value) {
            addCriterion("cloud_image_id =", value, "cloudImageId");
            return (Criteria) this;
        }

        public Criteria andClusterIdEqualTo(String value) {
            addCriterion("cluster_id =", value, "clusterId");
            return (Criteria) this;
        }

        public Criteria andLastSyncTimestampLessThan(Long value) {
            // Strictly less: with a value of 100, a row stamped 99 matches and one stamped 100
            // does not.
            addCriterion("last_sync_timestamp <", value, "lastSyncTimestamp");
            return (Criteria) this;
        }

        public Criteria andRegionEqualTo(String value) {
            addCriterion("region =", value, "region");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
