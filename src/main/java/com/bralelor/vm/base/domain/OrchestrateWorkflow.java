/*
 * Holds one orchestration workflow as a serializable bean: the order and process it belongs to, a
 * status and its BPMN content kept as a single string. Values are stored exactly as set.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestrateWorkflow implements Serializable {
    private String id;
    private String orderId;
    private String processId;
    private String status;
    /**
     * The whole diagram is kept as one string; this class neither parses nor checks it.
     */
    private String bpmnData;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBpmnData() {
        return bpmnData;
    }

    public void setBpmnData(String bpmnData) {
        this.bpmnData = bpmnData;
    }
}
