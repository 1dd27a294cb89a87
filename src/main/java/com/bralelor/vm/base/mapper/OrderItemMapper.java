/*
 * Declares MyBatis operations for order items keyed by a String id, split across two record types.
 * Inserts, key lookups, selective updates and the WithBLOBs methods use OrderItemWithBLOBs, while
 * selectByExample, updateByExample and updateByPrimaryKey use the other OrderItem type.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrderItem;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrderItemMapper {
    long countByExample(OrderItemExample example);

    int deleteByExample(OrderItemExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrderItemWithBLOBs record);

    int insertSelective(OrderItemWithBLOBs record);

    List<OrderItemWithBLOBs> selectByExampleWithBLOBs(OrderItemExample example);

    /**
     * Returns OrderItem objects rather than OrderItemWithBLOBs, so a caller that needs the latter
     * type must use selectByExampleWithBLOBs.
     */
    List<OrderItem> selectByExample(OrderItemExample example);

    OrderItemWithBLOBs selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrderItemWithBLOBs record, @Param("example") OrderItemExample example);

    int updateByExampleWithBLOBs(@Param("record") OrderItemWithBLOBs record, @Param("example") OrderItemExample example);

    int updateByExample(@Param("record") OrderItem record, @Param("example") OrderItemExample example);

    int updateByPrimaryKeySelective(OrderItemWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(OrderItemWithBLOBs record);

    int updateByPrimaryKey(OrderItem record);
}
