/*
 * MyBatis mapper for orders. It searches by request or by a parameter map, loads items for IP
 * data, and reads several detail views keyed by order id. It also offers a reverse lookup from a
 * cloud server id and a release for a whole workspace.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.dto.OrderDTO;
import com.bralelor.vm.dto.request.OrderSearchRequest;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface ExtOrderMapper {

    List<Order> searchOrder(OrderSearchRequest request);

    /**
     * The map is bound as params, so its entries are addressed as params.key in the mapped
     * statement.
     */
    List<OrderDTO> select(@Param("params") Map<String, Object> params);

    List<OrderItemWithBLOBs> selectOrderItemForIp(@Param("orderId") String orderId);

    OrderDTO getOrderDetail(@Param("orderId") String orderId);

    String getOrderDetailByCloudServerId(@Param("cloudServerId") String cloudServerId);

    OrderDTO getOrderExtendInfo(@Param("orderId") String orderId);

    OrderDTO getOrderProcessInfo(@Param("orderId") String orderId);

    /**
     * This is the only write in the mapper, and it is scoped to one workspace id.
     */
    void releaseOrder(@Param("workspaceId") String workspaceId);
}
