/*
 * Groups an order item, its product and its log rows into one view object, each held as the plain
 * domain type.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.OrderItem;
import com.bralelor.vm.base.domain.OrderItemLog;
import com.bralelor.vm.base.domain.Product;

import java.util.List;

/**
 * The logs of one order item, with the item and its product.
 */
public class OrderItemLogDTO {

    private OrderItem orderItem;
    private Product product;
    /**
     * Stored as given, so the rows keep whatever order the caller built them in.
     */
    private List<OrderItemLog> orderItemLogList;

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public List<OrderItemLog> getOrderItemLogList() {
        return orderItemLogList;
    }

    public void setOrderItemLogList(List<OrderItemLog> orderItemLogList) {
        this.orderItemLogList = orderItemLogList;
    }
}
