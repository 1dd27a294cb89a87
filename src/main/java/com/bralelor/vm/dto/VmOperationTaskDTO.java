/*
 * Extends OrchestratorTaskModel with an operation word and the ids of the servers it applies to.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.OrchestratorTaskModel;

import java.util.List;

/**
 * Orchestrator task that starts or stops (operation "start" / "stop") the given servers.
 */
public class VmOperationTaskDTO extends OrchestratorTaskModel {

    /**
     * Free text. Only "start" and "stop" are named for this task, and nothing here rejects other
     * values.
     */
    private String operation;
    private List<String> serverIds;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }
}
