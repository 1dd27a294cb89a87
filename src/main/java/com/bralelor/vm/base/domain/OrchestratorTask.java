/*
 * Holds one orchestrator task as a serializable bean: its name, type and description, the order
 * and order item it belongs to, a timeout, a position index and a creation time. Every setter
 * stores its argument unchanged, and OrchestratorTaskExample filters these rows by order, order
 * item and type.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrchestratorTask implements Serializable {
    private String id;
    private String name;
    private String orderId;
    private String orderItemId;
    private String type;
    private String description;
    /**
     * A boxed Long, unlike the Integer timeout on Middleware, so converting between the two needs
     * care with large values and with null.
     */
    private Long timeout;
    /**
     * The accessors are gettIndex and settIndex; bean introspection derives the property name
     * tIndex from them, matching this field.
     */
    private Integer tIndex;
    private Long createTime;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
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
}
