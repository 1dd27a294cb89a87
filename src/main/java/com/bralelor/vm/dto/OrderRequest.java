/*
 * Carries an order, a replacement list of its items and the approval task they are tied to.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;

import java.util.List;

/**
 * An order with edited items; taskId and remarks are the approval task and its remark.
 */
public class OrderRequest {

    private Order order;
    /**
     * The WithBLOBs type, so each item keeps its large-text columns.
     */
    private List<OrderItemWithBLOBs> orderItems;
    /**
     * Ties the request to one approval step, and remarks is the note recorded for that step.
     */
    private String taskId;
    private String remarks;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<OrderItemWithBLOBs> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<OrderItemWithBLOBs> orderItems) {
        this.orderItems = orderItems;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
