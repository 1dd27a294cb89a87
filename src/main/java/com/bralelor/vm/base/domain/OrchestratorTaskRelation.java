/*
 * Records one directed link from a source item to a target item within an order as a serializable
 * bean, with creation and update times. Unlike the work job relation it carries no node types or
 * order item id, and values are stored as set.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestratorTaskRelation implements Serializable {
    private String id;
    private String orderId;
    /**
     * The link runs from sourceItemId to targetItemId; OrchestratorTaskRelationExample can query
     * by either end.
     */
    private String sourceItemId;
    private String targetItemId;
    private Long createTime;
    /**
     * Both times are boxed Longs that stay null until set.
     */
    private Long updateTime;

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

    public String getSourceItemId() {
        return sourceItemId;
    }

    public void setSourceItemId(String sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    public String getTargetItemId() {
        return targetItemId;
    }

    public void setTargetItemId(String targetItemId) {
        this.targetItemId = targetItemId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
