/*
 * Builds query conditions on middleware rows by id, name pattern, owner, OS, script type and type.
 * Each method passes an SQL fragment, the value and the bean property name to addCriterion and
 * returns the same criteria, so the filters chain into one condition set; the is-null forms pass
 * only the fragment because they compare against no value.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class MiddlewareExample extends BaseExample<MiddlewareExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andIdEqualTo(String value) {
            addCriterion("id =", value, "id");
            return (Criteria) this;
        }

        /**
         * The name pattern goes to the like test exactly as given; no wildcard is added here.
         */
        public Criteria andNameLike(String value) {
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }

        public Criteria andOrganizationIdEqualTo(String value) {
            addCriterion("organization_id =", value, "organizationId");
            return (Criteria) this;
        }

        /**
         * Takes no argument: it matches rows that have no organization, which is how records not
         * bound to one organization are picked out.
         */
        public Criteria andOrganizationIdIsNull() {
            addCriterion("organization_id is null");
            return (Criteria) this;
        }

        public Criteria andOsEqualTo(String value) {
            addCriterion("os =", value, "os");
            return (Criteria) this;
        }

        /**
         * Like andNameLike, the value is passed unchanged, so a caller wanting a partial match
         * must supply the wildcards itself.
         */
        public Criteria andScriptTypeLike(String value) {
            addCriterion("script_type like", value, "scriptType");
            return (Criteria) this;
        }

        public Criteria andTypeEqualTo(String value) {
            addCriterion("type =", value, "type");
            return (Criteria) this;
        }

        public Criteria andTypeIn(List<String> value) {
            addCriterion("type in", value, "type");
            return (Criteria) this;
        }

        /**
         * Under SQL rules a null type makes the <> test unknown, so rows whose type is null are
         * excluded by this filter too, not only those equal to the value.
         */
        public Criteria andTypeNotEqualTo(String value) {
            addCriterion("type <>", value, "type");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }

        /**
         * Matches rows with no workspace; combined with andOrganizationIdIsNull it selects records
         * owned by neither.
         */
        public Criteria andWorkspaceIdIsNull() {
            addCriterion("workspace_id is null");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
