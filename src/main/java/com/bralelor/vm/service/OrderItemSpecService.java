/*
 * Records snapshots of virtual machine sizes (cpu, memory, disk, hostname) as OrderItemSpec rows
 * keyed by order id. For create orders it asks the cloud provider plugin to size each item's
 * launch configuration. For config and disk changes it first stores the server's current size as
 * an original row and then the requested size as a new row. Orders that act on existing servers
 * record those servers' current sizes by resource id. deleteItemSpecs clears every row of an
 * order.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.OrderItemSpec;
import com.bralelor.commons.server.base.domain.OrderItemSpecExample;
import com.bralelor.commons.server.base.mapper.OrderItemSpecMapper;
import com.bralelor.commons.server.service.ParameterCommonService;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.mapper.OrderItemMapper;
import com.bralelor.vm.base.mapper.OrderItemResourceMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class OrderItemSpecService {
    @Resource
    private OrderItemMapper orderItemMapper;
    @Resource
    private OrderItemResourceMapper orderItemResourceMapper;
    @Resource
    private OrderItemSpecMapper orderItemSpecMapper;
    @Resource
    private ParameterCommonService parameterCommonService;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private AccountService accountService;
    @Resource
    private PluginService pluginService;
    @Resource
    private ProductService productService;
    @Resource
    private ResourceService resourceService;
    @Resource
    private CloudServerService cloudServerService;


    /**
     * 保存资源参数
     *
     * @param order
     */
    void saveOrderItemSpecs(Order order, OrderItemWithBLOBs sfOrderItem) throws Exception {
        // Builds the list to process: with no item passed, every item of the order is read from
        // the database; with one passed, a copy made by BeanUtils.copyBean is the only entry.
        String orderId = order.getId();
        List<OrderItemWithBLOBs> orderItemWithBLOBs = new ArrayList<>();
        if (sfOrderItem == null) {
            OrderItemExample orderItemExample = new OrderItemExample();
            orderItemExample.createCriteria().andOrderIdEqualTo(order.getId());
            orderItemWithBLOBs = orderItemMapper.selectByExampleWithBLOBs(orderItemExample);
        } else {
            OrderItemWithBLOBs tmpOrderItemWithBLOBs = (OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), sfOrderItem);
            orderItemWithBLOBs.add(tmpOrderItemWithBLOBs);
        }
        // No items means no spec rows at all.
        if (CollectionUtils.isEmpty(orderItemWithBLOBs)) {
            return;
        }

        // Shared by every DISK_UPDATE item; that branch sets only its disk, so the cpu and memory
        // written there are whatever this object otherwise holds.
        F2CInstanceSize f2CInstanceSize = new F2CInstanceSize();
        int count = 0;
        //计算出本次订单资源情况
        final String orderType = order.getType();
        // Switching on a null order type throws NullPointerException; types other than the three
        // below write nothing.
        switch (orderType) {
            case "CREATE":
                for (int i = 0; i < orderItemWithBLOBs.size(); i++) {
                    OrderItemWithBLOBs item = orderItemWithBLOBs.get(i);
                    // The product must exist because its platform selects the cloud provider
                    // plugin.
                    ProductWithBLOBs product = productService.getProductById(item.getProductId());
                    if (product == null) {
                        throw new RuntimeException("无法找到产品定义");
                    }

                    JSONObject object = new JSONObject();
                    ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(product.getPlatform());
                    // The item's details are parsed into the launch configuration JSON, which is
                    // both the plugin's only argument, as a string, and the source of the
                    // hostname.
                    resourceService.parseLaunchConfiguration(object, item.getDetails());
                    Object[] methodparams = new Object[1];
                    methodparams[0] = object.toString();
                    F2CInstanceSize tmpF2CInstanceSize = (F2CInstanceSize) pluginService.executePluginMethod(cp, "getInstanceSizeInfo", methodparams);

                    String hostnameStr = object.getString("hostname");
                    // One or more rows per item, depending on how saveItemSpec splits the
                    // hostname.
                    saveItemSpec(orderId, orderType, "申请虚拟机", item, tmpF2CInstanceSize, hostnameStr);
                }
                break;
            case "UPDATE":
                for (OrderItemWithBLOBs item : orderItemWithBLOBs) {
                    OrderItemResourceExample example = new OrderItemResourceExample();
                    example.createCriteria().andOrderItemIdEqualTo(item.getId());
                    // Each item must be linked to at least one resource; every linked server gets
                    // an original row and a new row.
                    List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
                    if (CollectionUtils.isEmpty(orderItemResources)) {
                        throw new Exception("无法找到资源");
                    }
                    for (OrderItemResource orderItemResource : orderItemResources) {
                        CloudServer serverInfo = cloudServerService.get(orderItemResource.getResourceId());
                        CloudAccount cloudAccount = accountService.selectAccountById(serverInfo.getAccountId());
                        // A server whose account can no longer be found stops the whole order with
                        // an exception.
                        if (cloudAccount == null) {//资源没找到或者云账号被删除
                            throw new Exception("无法找到云账号");
                        }
                        JSONObject object = new JSONObject();
                        String instanceId = serverInfo.getInstanceUuid();
                        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
                        // The instance UUID and the region are each written under two keys:
                        // resourceId and instanceId, region and regionId.
                        object.put("resourceType", item.getResourceType());
                        object.put("credential", cloudAccount.getCredential());
                        object.put("resourceId",instanceId);
                        object.put("instanceId",instanceId);
                        object.put("accountId", cloudAccount.getId());
                        object.put("region", serverInfo.getRegion());
                        object.put("regionId",serverInfo.getRegion());
                        // Details hold the requested change as a JSON string under updatedText,
                        // which is merged into the same object after the account fields.
                        String updatedText = JSONObject.parseObject(item.getDetails()).getString("updatedText");
                        resourceService.parseLaunchConfiguration(object, updatedText);
                        Object[] methodparams = new Object[1];
                        methodparams[0] = object.toString();

                        //保存原始资源配置
                        saveOriginalItemSpec(orderId, orderType, "虚拟机配置变更", serverInfo);
                        // The original row is written before the plugin call, so it is inserted
                        // even when that call then fails.
                        F2CInstanceSize tmpF2CInstanceSize = (F2CInstanceSize) pluginService.executePluginMethod(cp, "getInstanceSizeInfo", methodparams);
                        tmpF2CInstanceSize.setCpu(tmpF2CInstanceSize.getCpu());
                        tmpF2CInstanceSize.setMem(tmpF2CInstanceSize.getMem());
                        tmpF2CInstanceSize.setDisk(tmpF2CInstanceSize.getDisk());
                        // The new row keeps the server's stored hostname rather than one from the
                        // request.
                        saveItemSpec(orderId, orderType, "虚拟机配置变更", item, tmpF2CInstanceSize, serverInfo.getHostname());
                    }
                }
                break;
            case "DISK_UPDATE":
                for (OrderItemWithBLOBs item : orderItemWithBLOBs) {
                    OrderItemResourceExample example = new OrderItemResourceExample();
                    example.createCriteria().andOrderItemIdEqualTo(item.getId());
                    List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
                    if (CollectionUtils.isEmpty(orderItemResources)) {
                        throw new Exception("无法找到资源");
                    }
                    //只取第一条资源
                    CloudServer serverInfo = cloudServerService.get(orderItemResources.get(0).getResourceId());

                    //保存原始资源配置
                    saveOriginalItemSpec(orderId, orderType, "磁盘变更", serverInfo);
                    // updatedText is a JSON array of disks, each with its current size and its
                    // requested newSize.
                    String updatedText = JSONObject.parseObject(item.getDetails()).getString("updatedText");
                    List<JSONObject> updatedTextObject = JSONObject.parseArray(updatedText, JSONObject.class);
                    Integer beforeChangeSum = 0;
                    Integer afterChangeSum = 0;

                    // Both fields must be present, since a missing one unboxes null and throws.
                    // Only the differences count: server disk 100 with disks {size 40, newSize 60}
                    // and {size 20, newSize 20} gives 100 + 80 - 60 = 120.
                    for (JSONObject disk : updatedTextObject) {
                        Integer newSize = disk.getInteger("newSize");
                        Integer size = disk.getInteger("size");
                        beforeChangeSum += size;
                        afterChangeSum += newSize;
                    }
                    // Without a server row, neither an original row nor disk, hostname or resource
                    // is set, yet the new row is still inserted.
                    if (serverInfo != null) {
                        f2CInstanceSize.setDisk(serverInfo.getDisk() + afterChangeSum - beforeChangeSum);
                    }
                    // Unlike saveItemSpec, this writes one row per item, for the first linked
                    // resource only.
                    OrderItemSpec spec = new OrderItemSpec();
                    spec.setId(UUIDUtil.newUUID());
                    spec.setOriginal(false);
                    spec.setOrderId(orderId);
                    spec.setOrderItemId(item.getId());
                    spec.setCpu(f2CInstanceSize.getCpu());
                    spec.setMemory(f2CInstanceSize.getMem());
                    if(serverInfo != null){
                        spec.setDisk(f2CInstanceSize.getDisk());
                        spec.setHostname(serverInfo.getHostname());
                        spec.setResource(serverInfo.getInstanceName());
                    }
                    spec.setType(orderType);
                    spec.setTypeName("磁盘变更");
                    spec.setUpdateTime(new Date());
                    orderItemSpecMapper.insert(spec);
                }
                break;
            default:
        }

    }

    //保存不包含新资源的原始资源参数
    private void saveOriginalItemSpec(String orderId, String orderType, String typeName, CloudServer serverInfo) {

        // No server, no original row.
        if (serverInfo == null) {
            return;
        }
        // Original rows carry no order item id; they are tied to the order only, with memory and
        // disk widened to long.
        OrderItemSpec spec = new OrderItemSpec();
        spec.setId(UUIDUtil.newUUID());
        spec.setOriginal(true);
        spec.setOrderId(orderId);
        spec.setCpu(serverInfo.getCpu());
        spec.setMemory(serverInfo.getMemory().longValue());
        spec.setDisk(serverInfo.getDisk().longValue());
        spec.setHostname(serverInfo.getHostname());
        spec.setResource(serverInfo.getInstanceName());
        spec.setType(orderType);
        spec.setTypeName(typeName);
        spec.setUpdateTime(new Date());
        orderItemSpecMapper.insert(spec);
    }

    /**
     * Writes one new-spec row per hostname, all with the same sizes from the plugin result.
     */
    private void saveItemSpec(String orderId, String orderType, String orderTypeName, OrderItemWithBLOBs item, F2CInstanceSize tmpF2CInstanceSize, String hostnameStr) {
        List<String> hostnames = new ArrayList<>();
        // The hostname string is split on commas only when the item asks for more than one
        // instance. For example, "a,b,c" with count 3 gives three rows, while count 1 or a null
        // string gives a single row holding the whole value, possibly null.
        if (hostnameStr != null && item.getCount() > 1) {
            hostnames.addAll(Arrays.asList(hostnameStr.split(",")));
        } else {
            hostnames.add(hostnameStr);
        }
        hostnames.forEach(hostname -> {
            OrderItemSpec spec = new OrderItemSpec();
            spec.setOriginal(false);
            spec.setId(UUIDUtil.newUUID());
            spec.setOrderId(orderId);
            spec.setOrderItemId(item.getId());
            spec.setCpu(tmpF2CInstanceSize.getCpu());
            spec.setMemory(tmpF2CInstanceSize.getMem());
            spec.setDisk(tmpF2CInstanceSize.getDisk());
            spec.setHostname(hostname);
            // The hostname doubles as the resource name here.
            spec.setResource(hostname);
            spec.setType(orderType);
            spec.setTypeName(orderTypeName);
            spec.setUpdateTime(new Date());
            orderItemSpecMapper.insert(spec);
        });
    }

    /**
     * Records each existing server's current size for orders that act on servers already there;
     * ids with no server row are skipped, and a null order or an empty list writes nothing.
     */
    public void saveItemSpecsByResourceIds(Order order, List<String> resourceIds) {
        if (order == null) {
            return;
        }
        String orderId = order.getId();
        String orderType = order.getType();

        if (CollectionUtils.isNotEmpty(resourceIds)) {
            resourceIds.forEach(serverId -> {
                CloudServer serverInfo = cloudServerService.get(serverId);
                if (serverInfo != null) {
                    OrderItemSpec spec = new OrderItemSpec();
                    spec.setId(UUIDUtil.newUUID());
                    spec.setOrderId(orderId);
                    spec.setOriginal(false);
                    spec.setHostname(serverInfo.getHostname());
                    // Only this path also fills instanceName.
                    spec.setInstanceName(serverInfo.getInstanceName());
                    spec.setResource(serverInfo.getInstanceName());
                    spec.setCpu(serverInfo.getCpu());
                    spec.setMemory(serverInfo.getMemory().longValue());
                    spec.setDisk(serverInfo.getDisk().longValue());
                    spec.setType(orderType);
                    spec.setUpdateTime(new Date());

                    // Other order types leave typeName unset; the type is read here inside the
                    // loop, so a null type throws only once some server is found.
                    switch (orderType) {
                        case "DELETE":
                            spec.setTypeName("回收虚拟机");
                            break;
                        case "SNAPSHOT_CREATE":
                            spec.setTypeName("创建新快照");
                            break;
                        case "SNAPSHOT_REVERT":
                            spec.setTypeName("恢复快照");
                            break;
                        case "SERVER_EXPIRE_UPDATE":
                            spec.setTypeName("修改到期时间");
                            break;
                        default:
                    }
                    orderItemSpecMapper.insert(spec);
                }
            });

        }

    }

    /**
     * Removes every spec row of the order, original and new alike; a null order or a blank id does
     * nothing.
     */
    public void deleteItemSpecs(Order order) {
        if (order != null && StringUtils.isNotBlank(order.getId())) {
            OrderItemSpecExample example = new OrderItemSpecExample();
            example.createCriteria().andOrderIdEqualTo(order.getId());
            orderItemSpecMapper.deleteByExample(example);
        }
    }
}
