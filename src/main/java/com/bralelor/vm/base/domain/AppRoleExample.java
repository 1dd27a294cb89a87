/*
 * Builds filters for role rows: each and-method appends one condition to the current Criteria and
 * returns it, so calls chain into an and of conditions. Null arguments throw at once.
 */
package com.bralelor.vm.base.domain;

public class AppRoleExample extends BaseExample<AppRoleExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andAppClusterIdEqualTo(String value) {
            // Matches the column app_cluster_id; the third argument is only the property name used
            // in the null-value error message.
            addCriterion("app_cluster_id =", value, "appClusterId");
            return (Criteria) this;
        }

        public Criteria andOrganizationIdEqualTo(String value) {
            addCriterion("organization_id =", value, "organizationId");
            return (Criteria) this;
        }

        public Criteria andRoleNameEqualTo(String value) {
            addCriterion("role_name =", value, "roleName");
            return (Criteria) this;
        }

        /**
         * The pattern is passed as given, so "admin" matches only exactly "admin" while "adm%"
         * matches any name starting with it.
         */
        public Criteria andRoleNameLike(String value) {
            addCriterion("role_name like", value, "roleName");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
