/*
 * Exposes order handling as REST endpoints under the order path. The endpoints cover paged search,
 * detail and log lookups, retry, copy, cancel, approval, VM and cluster order submission, and a
 * shopping cart. Every handler is a thin delegate to the injected OrderService, and Shiro
 * permission annotations guard most routes. The one multi-step flow is paged search. It first
 * narrows the request with the service's permission filter, then starts PageHelper paging just
 * before the service query, so that the page limits apply to that query's results.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.model.DashBoardTextDTO;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.dto.OrderDTO;
import com.bralelor.vm.dto.OrderItemDTO;
import com.bralelor.vm.dto.OrderRequest;
import com.bralelor.vm.dto.request.CartSubmitRequest;
import com.bralelor.vm.dto.request.OrderApplyRequest;
import com.bralelor.vm.dto.request.OrderEditRequest;
import com.bralelor.vm.dto.request.OrderSearchRequest;
import com.bralelor.vm.service.OrderService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("order")
@Api(tags = "订单管理")
public class OrderController {

    /**
     * The single collaborator every handler delegates to; the controller holds no state of its
     * own.
     */
    @Resource
    private OrderService orderService;


    /**
     * The page number and size come from the path and the filter criteria from the JSON body; the
     * result wraps the current page of orders together with the paging totals.
     */
    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("ORDER:READ")
    @ApiOperation(value = "查看订单")
    public Pager<List<Order>> searchOrder(@RequestBody OrderSearchRequest request, @PathVariable int goPage, @PathVariable int pageSize) {
        // The permission filter is applied to the request before paging starts, so anything it
        // does stays outside the paged query.
        orderService.addPermissionFilter(request);
        // PageHelper attaches to the next query run on this thread, and true also requests a total
        // count; for goPage 2 and pageSize 10 the query returns rows 11 to 20.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        // PageUtils merges the Page's counts with the returned list; searchOrder must be the first
        // query after startPage or the paging lands on another statement.
        return PageUtils.setPageInfo(page, orderService.searchOrder(request));
    }

    /**
     * Shares getOrderDetail with the detail/readonly route; the two differ only in path and API
     * label.
     */
    @GetMapping("detail/{orderId}")
    @ApiOperation(value = "处理订单")
    public OrderDTO getOrderDetail(@PathVariable String orderId) {
        return orderService.getOrderDetail(orderId);
    }


    @PostMapping("/retry/{orderId}")
    @RequiresPermissions("ORDER:RETRY")
    @ApiOperation(value = "重试订单")
    public void retryOrder(@PathVariable String orderId, @RequestBody OrderRequest orderRequest) {
        // The posted items go to updateOrderItem before retry is called with the path's order id,
        // so both steps run in this order within one request.
        orderService.updateOrderItem(orderRequest.getOrderItems());
        orderService.retry(orderId);
    }

    @PostMapping("/copyOrder")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation(value = "复制订单")
    public  void copyOrder(@RequestBody OrderDTO orderRequest) throws Exception{
        orderService.copyOrder(orderRequest);
    }

    @PostMapping("/cancel/release/{orderId}")
    @RequiresPermissions("ORDER:CANCEL")
    @ApiOperation(value = "作废订单并回收资源")
    public void cancelOrderReleaseResource(@PathVariable String orderId) {
        // Same service call as cancelOrder but with the flag set to true; the two routes differ
        // only in this flag and in the permission they require.
        orderService.cancel(orderId, true);
    }

    @PostMapping("/cancel/{orderId}")
    @RequiresPermissions("ORDER:DEL_CHECKING")
    @ApiOperation(value = "仅作废订单，释放IP和虚机名占用")
    public void cancelOrder(@PathVariable String orderId) {
        orderService.cancel(orderId, false);
    }

    @GetMapping("extendinfo/{orderId}")
    public OrderDTO getOrderExtendInfo(@PathVariable String orderId) {
        return orderService.getOrderExtendInfo(orderId);
    }

    @GetMapping("process/{orderId}")
    public OrderDTO getOrderProcessInfo(@PathVariable String orderId) {
        return orderService.getOrderProcessInfo(orderId);
    }

    @PostMapping("approval")
    public void approval(@RequestBody OrderEditRequest orderRequest) throws Exception {
        // Ownership is checked on the order's process id before approval runs; the body must carry
        // an order, because getOrder() is dereferenced directly.
        orderService.checkOwner(orderRequest.getOrder().getProcessId());
        orderService.approval(orderRequest);
    }

    @GetMapping("log/resourceId/{resourceId}")
    public Object getOrderItemLogByResource(@PathVariable String resourceId){
        return orderService.getOrderItemLogByResourceId(resourceId);
    }

    @GetMapping("detail/readonly/{orderId}")
    @ApiOperation(value = "查看订单项")
    public OrderDTO getOrderRODetail(@PathVariable String orderId) {
        return orderService.getOrderDetail(orderId);
    }

    @GetMapping("log/orderId/{orderId}")
    public Object getOrderItemLogByOrder(@PathVariable String orderId){
        return orderService.getOrderItemLogByOrderId(orderId);
    }

    @GetMapping("status/{orderId}")
    public String getOrderStatus(@PathVariable String orderId){
       return orderService.getOrderStatus(orderId);
    }

    @GetMapping("dashboard")
    @RequiresPermissions("ORDER:READ")
    public List<DashBoardTextDTO> dashboard(){
        return orderService.dashboard();
    }

    @GetMapping("orderItem/{orderItemId}")
    public String getOrderIdByOrderItemId(@PathVariable String orderItemId){
        return orderService.getOrderIdByOrderItemId(orderItemId);
    }

    @PostMapping("apply")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation(value = "提交订单")
    public Order applyProduct(@RequestBody OrderApplyRequest request) throws Exception {
        // VM orders and cluster orders share the request type and permission and differ only in
        // which service method builds the order.
        return orderService.createVmOrder(request);
    }

    @PostMapping("cluster/apply")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    @ApiOperation(value = "提交编排订单")
    public Order applyClusterProduct(@RequestBody OrderApplyRequest request) throws Exception {
        return orderService.createClusterOrder(request);
    }

    @PostMapping("add-to-cart")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    public List<OrderItemWithBLOBs> addToCart(@RequestBody OrderItemDTO orderItemDTO) {
        // Returns whatever list of cart items the service hands back after the add.
        return orderService.addToCart(orderItemDTO);
    }

    @PostMapping("resave/orderItem")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    public OrderItemWithBLOBs reSaveOrderItem(@RequestBody OrderItemWithBLOBs orderItemWithBLOBs) {
        return orderService.reSaveOrderItem(orderItemWithBLOBs);
    }

    @GetMapping("cart")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    public List<OrderItemWithBLOBs> getMyCart() {
        return orderService.getMyCart();
    }

    @PostMapping("clear/cart")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    public void clearCart(@RequestBody List<String> orderItemIds) {
        orderService.clearCart(orderItemIds);
    }

    @PostMapping("submit/cart")
    @RequiresPermissions("CATALOG_PRODUCT:APPLY")
    public void submitCart(@RequestBody CartSubmitRequest cartSubmitRequest) throws Exception {
        // The cart request is unpacked here, so the item DTOs and the start time reach the service
        // as separate arguments.
        orderService.submitCart(cartSubmitRequest.getOrderItemDTOS(), cartSubmitRequest.getStartTime());
    }

}
