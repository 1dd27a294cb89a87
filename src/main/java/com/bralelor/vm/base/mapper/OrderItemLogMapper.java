/*
 * Declares MyBatis operations for OrderItemLog records keyed by an Integer id, with WithBLOBs
 * variants of select and update alongside the plain ones, all on the same OrderItemLog type.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrderItemLog;
import com.bralelor.vm.base.domain.OrderItemLogExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrderItemLogMapper {
    long countByExample(OrderItemLogExample example);

    int deleteByExample(OrderItemLogExample example);

    /**
     * The key is a boxed Integer, so a null can reach the statement; a single unannotated
     * parameter is passed to the statement as is.
     */
    int deleteByPrimaryKey(Integer id);

    int insert(OrderItemLog record);

    int insertSelective(OrderItemLog record);

    List<OrderItemLog> selectByExampleWithBLOBs(OrderItemLogExample example);

    List<OrderItemLog> selectByExample(OrderItemLogExample example);

    OrderItemLog selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") OrderItemLog record, @Param("example") OrderItemLogExample example);

    int updateByExampleWithBLOBs(@Param("record") OrderItemLog record, @Param("example") OrderItemLogExample example);

    int updateByExample(@Param("record") OrderItemLog record, @Param("example") OrderItemLogExample example);

    int updateByPrimaryKeySelective(OrderItemLog record);

    int updateByPrimaryKeyWithBLOBs(OrderItemLog record);

    int updateByPrimaryKey(OrderItemLog record);
}
