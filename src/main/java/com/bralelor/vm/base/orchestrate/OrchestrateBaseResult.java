/*
 * Holds the success flag and message that every orchestrator response shares. The subclasses add
 * the data payload on top.
 */
package com.bralelor.vm.base.orchestrate;

/**
 * Common part of every answer of the cluster orchestrator's HTTP API.
 */
public class OrchestrateBaseResult {

    /**
     * A boxed Boolean, so a response without the flag leaves it null. Callers must handle null
     * before unboxing it in a condition.
     */
    private Boolean success;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
