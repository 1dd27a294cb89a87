/*
 * Two-field bean with a process instance's identifier and its status text.
 */
package com.bralelor.vm.base.orchestrate;

/**
 * State of a process instance on the orchestrator.
 */
public class OrchestrateWorkFlowInstance {

    private String id;
    /**
     * Raw text; no set of allowed values is enforced here.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
