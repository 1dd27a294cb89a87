/*
 * MyBatis mapper that returns the highest item index recorded for one order id.
 */
package com.bralelor.vm.base.mapper.ext;

public interface ExtOrderItemMapper {

    /**
     * The boxed Integer lets the call return null instead of failing when no value comes back.
     */
    Integer getMaxOrderItemIndex(String orderId);
}
