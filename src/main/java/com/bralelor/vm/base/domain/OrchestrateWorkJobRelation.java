/*
 * Records one directed link between two work job items of an order as a serializable bean. Each
 * link names a source item and a target item together with the node type of each, and is scoped by
 * order id and order item id. It also carries creation and update times. Values are stored as set,
 * with no checks that the two items exist or differ.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestrateWorkJobRelation implements Serializable {
    private String id;
    private String orderId;
    private String orderItemId;
    private String sourceItemId;
    /**
     * The node type of the source is kept on the link itself, so the kind of each end can be read
     * without loading the linked item.
     */
    private String sourceNodeType;
    /**
     * The link points from sourceItemId to targetItemId; swapping the two reverses the edge.
     */
    private String targetItemId;
    private String targetNodeType;
    private Long createTime;
    /**
     * Both times are boxed Longs and stay null until set; nothing here sets updateTime when other
     * fields change.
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

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public String getSourceItemId() {
        return sourceItemId;
    }

    public void setSourceItemId(String sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    public String getSourceNodeType() {
        return sourceNodeType;
    }

    public void setSourceNodeType(String sourceNodeType) {
        this.sourceNodeType = sourceNodeType;
    }

    public String getTargetItemId() {
        return targetItemId;
    }

    public void setTargetItemId(String targetItemId) {
        this.targetItemId = targetItemId;
    }

    public String getTargetNodeType() {
        return targetNodeType;
    }

    public void setTargetNodeType(String targetNodeType) {
        this.targetNodeType = targetNodeType;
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
