package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.OrderItemSpec;
import com.bralelor.commons.server.base.domain.OrderItemSpecExample;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table order_item_spec (only the
 * statements the module calls).
 */
public interface OrderItemSpecMapper {
    int deleteByExample(OrderItemSpecExample example);

    int insert(OrderItemSpec record);
}
