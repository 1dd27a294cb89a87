/*
 * Builds query conditions on orchestration task log rows by id list, node id or node id list,
 * status and task id. Each method hands an SQL fragment, the value and the bean property name to
 * addCriterion and returns the same criteria, so a query such as task id plus status chains on one
 * object.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

public class OrchestrateTaskLogExample extends BaseExample<OrchestrateTaskLogExample.Criteria> {
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    protected abstract static class GeneratedCriteria extends BaseCriteria {
        /**
         * Passes the list unchanged to an SQL in test, so one query can fetch a chosen set of log
         * entries.
         */
        public Criteria andIdIn(List<String> value) {
            addCriterion("id in", value, "id");
            return (Criteria) this;
        }

        public Criteria andNodeIdEqualTo(String value) {
            addCriterion("node_id =", value, "nodeId");
            return (Criteria) this;
        }

        /**
         * Selects the logs of several nodes in one query instead of one query per node.
         */
        public Criteria andNodeIdIn(List<String> value) {
            addCriterion("node_id in", value, "nodeId");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        public Criteria andTaskIdEqualTo(String value) {
            addCriterion("task_id =", value, "taskId");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
        }
    }
}
