package com.bralelor.vm.base.domain;

import java.util.List;

/**
 * Filters images by provider image id, either one id or a list of them, so a batch of provider ids
 * can be matched to stored rows in one query. Each call returns the Criteria itself so more
 * conditions can be chained.
 */
public class VmCloudImageExample extends BaseExample<VmCloudImageExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andCloudImageIdEqualTo(String value) {
            addCriterion("cloud_image_id =", value, "cloudImageId");
            return (Criteria) this;
        }

        public Criteria andCloudImageIdIn(List<String> value) {
            addCriterion("cloud_image_id in", value, "cloudImageId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
