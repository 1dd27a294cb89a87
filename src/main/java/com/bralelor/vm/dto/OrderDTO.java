/*
 * Extends Order with its items as OrderItemDTO, so an order and its items travel as one object.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.Order;

import java.util.List;

/**
 * An order with its items.
 */
public class OrderDTO extends Order {

    private List<OrderItemDTO> orderItemList;

    public List<OrderItemDTO> getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItemDTO> orderItemList) {
        this.orderItemList = orderItemList;
    }
}
