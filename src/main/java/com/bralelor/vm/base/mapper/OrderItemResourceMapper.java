/*
 * Declares MyBatis operations for OrderItemResource records keyed by an Integer id, covering
 * count, delete, insert, select and update, either by key or by an OrderItemResourceExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrderItemResourceMapper {
    long countByExample(OrderItemResourceExample example);

    int deleteByExample(OrderItemResourceExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(OrderItemResource record);

    int insertSelective(OrderItemResource record);

    List<OrderItemResource> selectByExample(OrderItemResourceExample example);

    OrderItemResource selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") OrderItemResource record, @Param("example") OrderItemResourceExample example);

    int updateByExample(@Param("record") OrderItemResource record, @Param("example") OrderItemResourceExample example);

    int updateByPrimaryKeySelective(OrderItemResource record);

    int updateByPrimaryKey(OrderItemResource record);
}
