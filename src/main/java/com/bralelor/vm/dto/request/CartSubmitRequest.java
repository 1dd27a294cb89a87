/*
 * Wraps the cart items with a start time for the order built from them.
 */
package com.bralelor.vm.dto.request;

import com.bralelor.vm.dto.OrderItemDTO;

import java.util.List;

/**
 * Cart items to submit as one order.
 */
public class CartSubmitRequest {

    private List<OrderItemDTO> orderItemDTOS;
    /**
     * Boxed, so it may be null. This class sets neither a unit nor a default.
     */
    private Long startTime;

    public List<OrderItemDTO> getOrderItemDTOS() {
        return orderItemDTOS;
    }

    public void setOrderItemDTOS(List<OrderItemDTO> orderItemDTOS) {
        this.orderItemDTOS = orderItemDTOS;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
