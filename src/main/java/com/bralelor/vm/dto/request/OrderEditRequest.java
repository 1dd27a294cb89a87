/*
 * Bundles an order with its edited items, the approval task id and a remark as plain properties.
 * Because the copy into an OrderRequest matches property names, renaming a getter or setter here
 * without its counterpart stops that value from being carried over.
 */
package com.bralelor.vm.dto.request;

import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.dto.OrderItemDTO;

import java.util.List;

/**
 * Approval of an order: the order, its edited items, the approval task and its remark
 * (copied into an OrderRequest by property name).
 */
public class OrderEditRequest {

    private Order order;
    /**
     * The setter keeps the caller's list by reference; it is not copied.
     */
    private List<OrderItemDTO> orderItems;
    private String taskId;
    private String remarks;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<OrderItemDTO> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<OrderItemDTO> orderItems) {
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
