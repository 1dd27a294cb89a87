/*
 * Adds a payload list of element type T to the inherited success flag and message.
 */
package com.bralelor.vm.base.orchestrate;

import java.util.List;

/**
 * Orchestrator answer carrying a list.
 */
public class OrchestrateResultWithList<T> extends OrchestrateBaseResult {

    /**
     * The list is stored and returned as given, so a change made through the getter changes this
     * object.
     */
    private List<T> data;

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
