/*
 * Bundles a task id, an order item id and an OrchestratorTaskModel into one value that is passed
 * around together.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.OrchestratorTaskModel;

public class OrchestratorOrderItemDTO {

    /**
     * This is the only constructor, since no no-argument one is declared. It assigns through the
     * setters, so a later change to a setter also applies at construction. Arguments are stored as
     * given, nulls included.
     */
    public OrchestratorOrderItemDTO(String taskId, String orderItemId, OrchestratorTaskModel taskModel) {
        this.setTaskId(taskId);
        this.setOrderItemId(orderItemId);
        this.setTaskModel(taskModel);
    }

    /**
     * 订单ID
     */
    private String taskId;
    /**
     * 订单项ID
     */
    private String orderItemId;
    /**
     * 任务数据模型
     */
    private OrchestratorTaskModel taskModel;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public OrchestratorTaskModel getTaskModel() {
        return taskModel;
    }

    public void setTaskModel(OrchestratorTaskModel taskModel) {
        this.taskModel = taskModel;
    }
}
