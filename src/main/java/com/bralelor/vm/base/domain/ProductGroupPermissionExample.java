/*
 * Builds conditions for finding product group permissions by group, type and workspace. Each
 * method adds one equality condition through addCriterion and returns the same Criteria, so a
 * lookup by group and workspace chains two calls on one object.
 */
package com.bralelor.vm.base.domain;

public class ProductGroupPermissionExample extends BaseExample<ProductGroupPermissionExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andProductGroupIdEqualTo(String value) {
            addCriterion("product_group_id =", value, "productGroupId");
            return (Criteria) this;
        }

        public Criteria andTypeEqualTo(String value) {
            addCriterion("type =", value, "type");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }
}
