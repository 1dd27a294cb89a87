/*
 * Links an order item, and the order it belongs to, to one resource id, as a serializable bean
 * with an Integer key. String setters trim surrounding whitespace and leave null unchanged; the id
 * setter stores its value as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrderItemResource implements Serializable {
    private Integer id;

    private String orderId;

    private String orderItemId;

    private String resourceId;

    /**
     * Fixed at 1, so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId == null ? null : orderId.trim();
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId == null ? null : orderItemId.trim();
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId == null ? null : resourceId.trim();
    }
}
