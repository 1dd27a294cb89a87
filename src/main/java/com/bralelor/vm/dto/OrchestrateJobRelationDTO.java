/*
 * Describes one node in the task graph of an order item. taskId identifies the node, and
 * prevTaskIds and nextTaskIds are edges to its neighbours. Because the edges are ids rather than
 * object references, the graph is rebuilt by looking ids up. orderItemId lets tasks of several
 * items share one list.
 */
package com.bralelor.vm.dto;

import java.util.List;

/**
 * An orchestrator task of an order item with the ids of the tasks before and after it.
 */
public class OrchestrateJobRelationDTO {

    private String taskId;
    private String orderItemId;
    private String name;
    private String type;
    /**
     * Both lists hold ids only. Nothing here checks that the other task has the matching reverse
     * edge, so the two directions can disagree if they are set separately.
     */
    private List<String> prevTaskIds;
    private List<String> nextTaskIds;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getPrevTaskIds() {
        return prevTaskIds;
    }

    public void setPrevTaskIds(List<String> prevTaskIds) {
        this.prevTaskIds = prevTaskIds;
    }

    public List<String> getNextTaskIds() {
        return nextTaskIds;
    }

    public void setNextTaskIds(List<String> nextTaskIds) {
        this.nextTaskIds = nextTaskIds;
    }
}
