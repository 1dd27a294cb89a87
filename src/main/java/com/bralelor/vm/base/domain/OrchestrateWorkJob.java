/*
 * Holds one orchestration work job as a serializable bean: its name, node, type and status, the
 * task, order, order item and process it belongs to, a position index, a creation time and a
 * free-form data string. Every setter stores its argument unchanged. OrchestrateWorkJobExample
 * filters these rows by node, order, process, task and type.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestrateWorkJob implements Serializable {
    private String id;
    private String name;
    private String nodeId;
    private String type;
    private String taskId;
    /**
     * orderId, orderItemId and processId tie the job to its order and its process, so the job rows
     * of one order or one process can be selected with the matching criteria.
     */
    private String orderId;
    private String orderItemId;
    private String processId;
    private String status;
    /**
     * The accessors are gettIndex and settIndex; with the lowercase t after get, bean
     * introspection derives the property name tIndex, matching this field.
     */
    private Integer tIndex;
    private Long createTime;
    /**
     * Kept as one opaque string; this class does not parse or check it.
     */
    private String data;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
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

    public Integer gettIndex() {
        return tIndex;
    }

    public void settIndex(Integer tIndex) {
        this.tIndex = tIndex;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
