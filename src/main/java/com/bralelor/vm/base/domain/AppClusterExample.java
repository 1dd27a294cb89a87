/*
 * Builds filters for app cluster rows: each and-method adds one column condition to a Criteria,
 * conditions inside one Criteria are and-ed, and further Criteria come from or(). A null value
 * throws at the moment the method is called. andNameLike passes its value unchanged, so any %
 * wildcards must already be in it.
 */
package com.bralelor.vm.base.domain;

public class AppClusterExample extends BaseExample<AppClusterExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        public Criteria andNameEqualTo(String value) {
            addCriterion("name =", value, "name");
            // The cast holds because Criteria is the only concrete subclass, and returning it lets
            // conditions be chained.
            return (Criteria) this;
        }

        public Criteria andNameLike(String value) {
            addCriterion("name like", value, "name");
            return (Criteria) this;
        }

        public Criteria andOrganizationIdEqualTo(String value) {
            addCriterion("organization_id =", value, "organizationId");
            return (Criteria) this;
        }

        public Criteria andTypeEqualTo(String value) {
            addCriterion("type =", value, "type");
            return (Criteria) this;
        }

        public Criteria andVersionEqualTo(String value) {
            addCriterion("version =", value, "version");
            return (Criteria) this;
        }

        public Criteria andWorkspaceIdEqualTo(String value) {
            addCriterion("workspace_id =", value, "workspaceId");
            return (Criteria) this;
        }
    }

    /**
     * Outside this package and its subclasses, instances come only from createCriteria() or or()
     * on the example.
     */
    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
