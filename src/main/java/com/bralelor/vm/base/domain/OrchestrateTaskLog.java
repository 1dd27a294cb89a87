/*
 * Records one log entry for an orchestration task as a serializable bean: the node and task it
 * belongs to, a status, an ordering number, the text content and a creation time. Values are
 * stored exactly as set, with no checks.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestrateTaskLog implements Serializable {
    private String id;
    private String nodeId;
    private String taskId;
    private String status;
    /**
     * The accessors are named getsOrder and setsOrder; with the lowercase letter after get, bean
     * introspection derives the property name sOrder, matching this field.
     */
    private Integer sOrder;
    private String content;
    /**
     * A boxed Long that stays null until set.
     */
    private Long createTime;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getsOrder() {
        return sOrder;
    }

    public void setsOrder(Integer sOrder) {
        this.sOrder = sOrder;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
