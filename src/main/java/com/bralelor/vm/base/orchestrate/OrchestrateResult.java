/*
 * Adds one payload of type T to the inherited success flag and message.
 */
package com.bralelor.vm.base.orchestrate;

/**
 * Orchestrator answer carrying one object.
 */
public class OrchestrateResult<T> extends OrchestrateBaseResult {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
