/*
 * Turns approved orders into cloud operations. A scheduled poller picks approved orders and runs
 * each on a worker pool while its workspace is marked busy. Cluster orders go to
 * ClusterResourceService; standard orders are handled item by item. Each item is routed by
 * resource type and order type to create, clone, reconfigure, delete, re-expire or resize the
 * disks of virtual machines, or to deploy middleware onto one. Creation merges a chosen resource
 * pool, image and item settings into one launch configuration, reserves IPs under a distributed
 * lock, calls the cloud plugin, then runs post-create steps through plugin-native init methods or
 * OS-specific scripts. Progress and failures are written as order item logs, and statuses move
 * through PROCESSING to FINISHED, WARNING or ERROR.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.ansible.AnsibleService;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.constants.ProcessConstants;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.process.ProcessMessageService;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.CodingUtil;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.GlobalConfigurations;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.ResultHolder;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.vm.base.domain.AnsibleResult;
import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderExample;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.OrderItemLog;
import com.bralelor.vm.base.domain.OrderItemLogExample;
import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.Script;
import com.bralelor.vm.base.domain.VmCloudServer;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;
import com.bralelor.vm.base.domain.VmResourceAllocate;
import com.bralelor.vm.base.mapper.OrderItemLogMapper;
import com.bralelor.vm.base.mapper.OrderItemMapper;
import com.bralelor.vm.base.mapper.OrderItemResourceMapper;
import com.bralelor.vm.base.mapper.OrderMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.common.constants.DistributeLockConstants;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.common.constants.ResourcePoolStrategyType;
import com.bralelor.vm.common.constants.ScriptConstants;
import com.bralelor.vm.dto.CloudServerCloneDTO;
import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.NewDiskDTO;
import com.bralelor.vm.dto.ResourceUpdateDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.request.ExpiredTimeRequest;
import com.bralelor.vm.utils.ExceptionUtil;
import com.bralelor.vm.utils.IpUtil;
import com.bralelor.vm.utils.StringParseUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

/**
 * Spring singleton. Apart from the static workspace map, every field is an injected collaborator,
 * so the methods share no per-order state and pass orders, items and JSON request objects
 * explicitly.
 */
@Service
public class ResourceService {
    /**
     * Maps a workspace id to the id of the order now being handled for it. It is static and
     * synchronized so the scheduler thread and pool workers see one map. A workspace with an entry
     * is excluded from the query and skipped by queued tasks, so normally only one order per
     * workspace is in flight in this process. Entries are removed in the task's finally block, so
     * a failed order frees its workspace again.
     */
    private static Map<String, String> processingGroupIdMap = Collections.synchronizedMap(new HashMap<String, String>());

    @Resource
    private MicroTimeService microTimeService;
    @Resource
    private OrderMapper orderMapper;
    /**
     * Runs whole orders submitted by handleOrders. Clone items of an order are submitted to
     * cloudServerOperationThreadPool instead, while the order task waits on their results.
     */
    @Resource
    private CommonThreadPool handleOrderThreadPool;
    @Resource
    private OrderService orderService;
    @Resource
    private OrderItemMapper orderItemMapper;
    @Resource
    private OrderItemResourceMapper orderItemResourceMapper;
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private ProductService productService;
    @Resource
    private PluginService pluginService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private ImageService imageService;
    @Resource
    private CloudAccountService cloudAccountService;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private VmTagService vmTagService;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private VmScriptService vmScriptService;
    @Resource
    private DistributedLockService distributedLockService;
    @Resource
    private MiddlewareService middlewareService;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private ProcessMessageService processMessageService;
    @Resource
    private VmIpMapper vmIpMapper;
    @Resource
    private SystemParameterService systemParameterService;
    @Resource
    private VmService vmService;
    @Resource
    private ResourceAllocateService resourceAllocateService;
    @Resource
    private OrderItemLogMapper orderItemLogMapper;
    @Resource
    private ClusterResourceService clusterResourceService;
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private CommonThreadPool cloudServerOperationThreadPool;
    @Resource
    private PluginUtilService pluginUtilService;
    @Resource
    private OrderItemSpecService orderItemSpecService;
    @Resource
    private AnsibleService ansibleService;
    @Resource
    private CloudAccountMapper cloudAccountMapper;

    /**
     * Fires every 10 seconds after a one-minute startup delay, and returns at once unless the
     * application runs in release mode.
     */
    @Scheduled(fixedRate = 10000, initialDelay = 60000)
    public void handleOrders() {
        if (!GlobalConfigurations.isReleaseMode()) {
            return;
        }

        // Default look-back window in milliseconds, used when the system parameter is absent; a
        // parameter value that fails to parse is ignored and this default is kept.
        Long windowTime = 99999999999999L;
        try {
            String sysParam = systemParameterService.selectParameterByKeyWithDefault("self.service.order.windowTime", windowTime.toString());
            windowTime = Long.parseLong(sysParam);
        }catch (Exception ignored){}
        Long curTime = System.currentTimeMillis();
        // Orders in the window have a start time between curTime - windowTime and curTime. For
        // example, with windowTime 60000 an order starting 30 seconds ago qualifies, but one
        // starting 2 minutes ago or in the future does not.
        Long preTime = curTime - windowTime;

        OrderExample orderExample = new OrderExample();
        OrderExample.Criteria criteriaInWindow = orderExample.createCriteria();
        // The two criteria are OR-ed: the time-window branch, and a branch for start times below
        // 101 that selects such orders regardless of the window. Each branch carries its own
        // conditions, so the APPROVED status and the workspace exclusion are added to both.
        OrderExample.Criteria criteriaImmediately = orderExample.or();
        criteriaInWindow.andStartTimeBetween(preTime, curTime);
        criteriaImmediately.andStartTimeLessThan(101L);
        criteriaInWindow.andStatusEqualTo(OrderConstants.Status.APPROVED.toString());
        criteriaImmediately.andStatusEqualTo(OrderConstants.Status.APPROVED.toString());

        // Workspaces that already have an order in flight are excluded from both branches, so the
        // query does not return a second order for a busy workspace.
        if (CollectionUtils.isNotEmpty(processingGroupIdMap.keySet())) {
            criteriaInWindow.andWorkspaceIdNotIn(new ArrayList(processingGroupIdMap.keySet()));
            criteriaImmediately.andWorkspaceIdNotIn(new ArrayList(processingGroupIdMap.keySet()));
        }

        // The ordering clause carries a SQL limit, so each poll takes at most the 10
        // oldest-created matching orders.
        orderExample.setOrderByClause("create_time limit 10");
        List<Order> orderList = orderMapper.selectByExampleWithBLOBs(orderExample);

        if (CollectionUtils.isNotEmpty(orderList)) {
            orderList.forEach(order -> {
                LogUtil.info("handling order: {}", JSONObject.toJSONString(order));
                // Works on a copy of the order bean for the queued task. The workspace check here
                // drops orders whose workspace became busy after the query ran.
                Order orderToBeProceed = (Order) BeanUtils.copyBean(new Order(), order);
                if (processingGroupIdMap.get(orderToBeProceed.getWorkspaceId()) != null) {
                    LogUtil.info("processingGroupIdMap: {}; handling order intercept: {}", orderToBeProceed.getWorkspaceId(), JSONObject.toJSONString(order));
                    return;
                }
                handleOrderThreadPool.addTask(() -> {
                    try {
                        // Checked again inside the task because several orders of one workspace
                        // can be queued before any of them starts. The first task to run registers
                        // the workspace; a later one returns without calling handleOrder, so its
                        // order stays APPROVED for a later poll.
                        if (processingGroupIdMap.get(orderToBeProceed.getWorkspaceId()) != null) {
                            LogUtil.info("processingGroupIdMap: {}; handling order intercept: {}", orderToBeProceed.getWorkspaceId(), JSONObject.toJSONString(order));
                            return;
                        }
                        processingGroupIdMap.put(orderToBeProceed.getWorkspaceId(), orderToBeProceed.getId());
                        handleOrder(orderToBeProceed);
                    } catch (Exception e1) {
                        LogUtil.error(e1);
                    } finally {
                        processingGroupIdMap.remove(orderToBeProceed.getWorkspaceId());
                    }
                });
            });
        }
    }

    /**
     * Claims the order by asking to move it from APPROVED to PROCESSING; only a non-zero update
     * count lets processing continue. Item specs are deleted only when handling returns normally,
     * which includes WARNING orders. Any exception marks the order ERROR, with no expected status
     * passed, and is logged rather than rethrown, so the scheduler task does not see it.
     */
    public void handleOrder(Order order) {
        String orderId = order.getId();

        int i = orderService.updateOrderStatus(orderId, OrderConstants.Status.APPROVED.toString(), OrderConstants.Status.PROCESSING.toString());
        if (i == 0) {
            //当前订单已处于处理中
            return;
        }
        try {
            if (OrderConstants.Type.CLUSTER.name().equals(order.getType())) {
                this.clusterResourceService.handleClusterOrder(order);
            } else {
                handleStandardOrder(order);
            }
            orderItemSpecService.deleteItemSpecs(order);
        } catch (Exception e) {
            orderService.updateOrderStatus(orderId, null, OrderConstants.Status.ERROR.toString());
            LogUtil.error("handleOrder, orderId: " + orderId, e);
        }
    }

    /**
     * Handles the order's UNCHECKED items and derives the order status from the successes. If no
     * item of a non-empty list succeeded, an exception is thrown and handleOrder turns it into
     * ERROR. All succeeding gives FINISHED; some gives WARNING. For example, 3 items with 2
     * successes give WARNING, and an order with no unchecked items gives FINISHED because 0 equals
     * 0.
     */
    private void handleStandardOrder(Order order) throws Exception {
        String orderId = order.getId();
        // 查询sforderItems
        OrderItemExample orderItemExample = new OrderItemExample();
        orderItemExample.createCriteria().andOrderIdEqualTo(orderId).andStatusEqualTo(OrderConstants.Status.UNCHECKED.name());
        List<OrderItemWithBLOBs> orderItemWithBLOBs = orderItemMapper.selectByExampleWithBLOBs(orderItemExample);
        int successCount = 0;
        // Clone items run in parallel on cloudServerOperationThreadPool, each on a copy of the
        // item. The loop below waits on each FutureTask in submission order. handleOrderItem
        // reports failure as false, so get() normally yields a result rather than throwing.
        if (order.getType().equals(OrderConstants.Type.VM_CLONE.name())) {
            List<FutureTask<Boolean>> tasks = new ArrayList<>();
            for (OrderItemWithBLOBs orderItem : orderItemWithBLOBs) {
                FutureTask<Boolean> f = new FutureTask<Boolean>(() -> {
                    if (LogUtil.getLogger().isDebugEnabled()) {
                        LogUtil.getLogger().debug("handling orderItem: {}", JSONObject.toJSONString(orderItem));
                    }
                    return handleOrderItem((OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), order);
                });
                tasks.add(f);
                cloudServerOperationThreadPool.addTask(f);
            }
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).get()) {
                    successCount++;
                }
            }
        } else {
            // All other order types run their items one after another on the current worker
            // thread, each on a copy of the item bean.
            for (OrderItemWithBLOBs orderItem : orderItemWithBLOBs) {
                if (LogUtil.getLogger().isDebugEnabled()) {
                    LogUtil.getLogger().debug("handling orderItem: {}", JSONObject.toJSONString(orderItem));
                }
                if (handleOrderItem((OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), order)) {
                    successCount++;
                }
            }
        }
        //统一更新小订单状态和记录日志
        if (orderItemWithBLOBs.size() > 0 && successCount == 0) {
            throw new Exception("Faild to handle all orderItems, orderId: " + order.getId());
        }
        String orderStatus = OrderConstants.Status.FINISHED.toString();
        if (successCount != orderItemWithBLOBs.size()) {
            orderStatus = OrderConstants.Status.WARNING.toString();
        }
        orderService.updateOrderStatus(orderId, null, orderStatus);

        // Only a fully successful order sends the completion message and runs deleteOrderCheck;
        // WARNING orders do neither. Orders of the root workspace skip the message but still run
        // deleteOrderCheck.
        if (StringUtils.equals(OrderConstants.Status.FINISHED.name(), orderStatus)) {
            // 调用流程的bean, 用来发送通知
            if (!StringUtils.equals("root", order.getWorkspaceId())) {
                Map<String, Object> params = getParameters(orderId);
                processMessageService.sendProcessMessage(orderId, ProcessConstants.MessageOperation.BUSINESS_COMPLETE, params);
            }

            vmService.deleteOrderCheck(orderId, null);
        }
    }

    /**
     * Runs one item and reports success as a boolean instead of throwing. The item is set
     * PROCESSING, dispatched by resource type and order type, then set FINISHED. On any exception
     * it is set ERROR, the message goes to the item log, and a BUSINESS_ERROR message carrying
     * ERROR and ORDERITEM_ID is sent for the parent order. A combination of types that matches no
     * case performs nothing and still counts as FINISHED.
     */
    private boolean handleOrderItem(OrderItemWithBLOBs orderItem, Order order) {
        orderService.updateOrderItemStatus(orderItem.getId(), OrderConstants.Status.PROCESSING);

        try {
            if (StringUtils.equals(ProductConstants.ResourceType.vm.toString(), orderItem.getResourceType())) {
                switch (order.getType()) {
                    case "CREATE":
                        // A CREATE item with count N builds N machines. Each pass merges the
                        // launch configuration afresh from a new copy of the item and passes the
                        // index, so pool choice, hostname, name, remark and IP can differ per
                        // machine. Allocations are cancelled only after all N passes succeed; a
                        // throwing pass stops the loop, and machines already created are not
                        // removed here.
                        for (int i = 0; i < orderItem.getCount(); i++) {
                            OrderItemWithBLOBs tmpSfOrderItem = mergeDetails(order, (OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), i);
                            createVirtualMachine(tmpSfOrderItem, order, i);
                        }
                        resourceAllocateService.cancelAllocate(orderItem.getOrderId(), orderItem.getId());
                        break;
                    case "VM_CLONE":
                        cloneVirtualMachine(orderItem, order);
                        break;
                    case "UPDATE":
                        updateVirtualMachine(orderItem, order);
                        break;
                    case "DELETE":
                        deleteVirtualMachine(orderItem, order);
                        break;
                    case "SERVER_EXPIRE_UPDATE":
                        updateExpiredTime(orderItem, order);
                        break;
                    case "DEPLOY_MIDDLEWARE":
                        deployMiddleWare(orderItem, order);
                    default:
                        break;
                }
            }
            // Disk items are matched separately; only DISK_UPDATE orders do anything for them.
            if (StringUtils.equals(ProductConstants.ResourceType.disk.toString(), orderItem.getResourceType())) {
                switch (order.getType()) {
                    case "DISK_UPDATE":
                        updateVirtualMachineDisk(orderItem, order);
                        break;
                    default:
                        break;
                }
            }
            orderService.updateOrderItemStatus(orderItem.getId(), OrderConstants.Status.FINISHED);
            return true;
        } catch (Exception e) {
            orderService.updateOrderItemStatus(orderItem.getId(), OrderConstants.Status.ERROR);
            orderService.saveOrderItemLog(orderItem.getId(), null, "异常", String.valueOf(e.getMessage()), false);
            LogUtil.error("handleOrderItem, orderItemId: " + orderItem.getId(), e);
            // 调用流程的bean, 用来发送通知
            Map<String, Object> params = getParameters(orderItem.getOrderId());
            params.put("ERROR", e.getMessage());
            params.put("ORDERITEM_ID", orderItem.getId());
            processMessageService.sendProcessMessage(orderItem.getOrderId(), ProcessConstants.MessageOperation.BUSINESS_ERROR, params);
        }
        return false;
    }

    /**
     * Runs a middleware script on the first resource recorded for the item. The middleware in the
     * item details supplies name, parameters and options, while the script body is re-read from
     * the stored middleware; if that record is missing, the failure is logged and the item fails.
     * The script runs through executeCmdForCloudServer when validateServerConnect succeeds,
     * otherwise through the plugin's executeScript for accounts of the plugin named below.
     */
    private void deployMiddleWare(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        String orderItemId = orderItem.getId();
        VmCloudServerDTO server = cloudServerService.getResourcesByOrderItemId(orderItemId).get(0);
        Middleware middleware = JSONObject.parseObject(orderItem.getDetails(), Middleware.class);
        Middleware middlewareWithBLOBs = middlewareService.getMiddlewareWithBLOBsById(middleware.getId());
        if(middlewareWithBLOBs==null) {
            orderService.saveOrderItemLog(orderItemId, server.getId(), "异常: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】部署中间件 【" + middleware.getName() + "】失败，中间件脚本已删除", false);
            throw new Exception("中间件脚本已删除！");
        }
        middleware.setScript(middlewareWithBLOBs.getScript());
        orderService.saveOrderItemLog(orderItemId, server.getId(), "开始: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】正在部署中间件 【" + middleware.getName() + "】", true);
        boolean b = cloudServerService.validateServerConnect(server);
        // On the connected path the command result decides the outcome. Stdout is logged in both
        // cases, and a failed run throws so handleOrderItem marks the item ERROR.
        if (b) {
            AnsibleResult ansibleResult = cloudServerService.executeCmdForCloudServer(server, middleware);
            String stdout = ansibleResult.getStdout();
            if (ansibleResult.getSuccess()) {
                orderService.saveOrderItemLog(orderItemId, server.getId(), "部署中间件中间件：", stdout, true);
                orderService.saveOrderItemLog(orderItemId, server.getId(), "结束: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】部署中间件 【" + middleware.getName() + "】已完成", true);
            } else {
                orderService.saveOrderItemLog(orderItemId, server.getId(), "部署中间件中间件：", stdout, false);
                orderService.saveOrderItemLog(orderItemId, server.getId(), "异常: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】部署中间件 【" + middleware.getName() + "】异常", false);
                throw new Exception("部署中间件 【" + middleware.getName() + "】失败！");
            }
        } else {
            // Fallback for a failed connection check. It only runs when the account exists and its
            // plugin name matches the one given here, ignoring case. For any other account no
            // script is executed and the method goes straight on to saving the item.
            CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(server.getAccountId());
            if (cloudAccount != null && StringUtils.equalsIgnoreCase("bralelor-vsphere-plugin",cloudAccount.getPluginName())) {
                orderService.saveOrderItemLog(orderItemId, server.getId(), "正在: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】正在部署中间件 【" + middleware.getName() + "】,Ansible无法连通虚拟机，尝试使用插件部署！", true);
                String loginUser="";
                String loginPassword = "";
                List<CloudServerCredential> credentials = cloudServerService.getCloudServerCredentials(server.getId());
                // Scans all stored credentials and keeps the last one whose username and password
                // are both non-blank. With none, an exception stops the deployment before the
                // plugin is called.
                for(CloudServerCredential c:credentials) {
                    if(StringUtils.isNotBlank(c.getUsername())&&StringUtils.isNotBlank(c.getPassword())) {
                        loginUser=c.getUsername();
                        loginPassword=c.getPassword();
                    }
                }
                if(StringUtils.isBlank(loginUser)||StringUtils.isBlank(loginPassword)) {
                    throw new RuntimeException("无法获取虚拟机管理信息，请检查管理信息设置！");
                }
                // Parameter placeholders are filled first, then the script is sent base64-encoded
                // from its UTF-8 bytes. The chosen credential goes out as loginUser/loginPassword
                // and also as imageLoginPassword, and the management IP as both ip and loginIp.
                String script = getScript(middleware);
                JSONObject parameter = new JSONObject();
                parameter.put("changePasswordPolicy", "dontChange");
                parameter.put("programPath", middleware.getProgramPath());
                parameter.put("script", Base64Utils.encodeToString(script.getBytes("utf-8")));
                parameter.put("vmOs", middleware.getOs());
                parameter.put("vmOsVersion", middleware.getOsVersion());
                parameter.put("timeoutSeconds", middleware.getTimeout()*1000);
                parameter.put("resourceId", server.getInstanceUuid());
                parameter.put("imageLoginPassword", loginPassword);
                parameter.put("ip",server.getManagementIp());
                parameter.put("loginIp",server.getManagementIp());
                parameter.put("loginUser", loginUser);
                parameter.put("loginPassword", loginPassword);
                parameter.put("loginPort",server.getManagementPort());
                parameter.put("credential", cloudAccount.getCredential());
                parameter.put("regionId", server.getRegion());
                // When the middleware asks for a restart, the same parameter array is reused for
                // rebootResource, so the reboot call also receives the script parameters. Any
                // plugin error is logged on the item and rethrown.
                ICloudProvider cloudProvider = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
                Object[] methodParams = new Object[]{parameter.toString()};
                try {
                    orderService.saveOrderItemLog(orderItemId, server.getId(), "正在: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】正在通过插件部署中间件 【" + middleware.getName() + "】！", true);
                    //执行插件中执行脚本的方法
                    pluginService.executePluginMethod(cloudProvider, "executeScript", methodParams);
                    orderService.saveOrderItemLog(orderItemId, server.getId(), "结束: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】通过插件部署中间件 【" + middleware.getName() + "】成功！", true);
                    if (middleware.getRestart()) {
                        orderService.saveOrderItemLog(orderItemId, server.getId(), "开始: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】通过插件部署中间件 【" + middleware.getName() + "】，正在重启机器！", true);
                        pluginService.executePluginMethod(cloudProvider, "rebootResource", methodParams);
                        orderService.saveOrderItemLog(orderItemId, server.getId(), "结束: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】通过插件部署中间件 【" + middleware.getName() + "】，机器已重启！", true);
                    }
                }  catch (Exception e) {
                    orderService.saveOrderItemLog(orderItemId, server.getId(), "异常: 部署中间件中间件", "虚拟机：【" + server.getInstanceName() + "】通过插件部署中间件 【" + middleware.getName() + "】异常，" + e.getMessage(), false);
                    LogUtil.error("", e);
                    throw e;
                }
            }
        }
        JSONObject newDetail = new JSONObject();
        newDetail.put("middleware", JSONObject.toJSONString(middleware));
        newDetail.put("server", JSONObject.toJSONString(server));
        orderItemMapper.updateByPrimaryKeySelective(orderItem);
    }

    /**
     * Fills ${{key}} placeholders from the middleware's parameter JSON array, where each entry has
     * key, value and defaultValue. A blank value falls back to defaultValue; with both blank the
     * entry is skipped and its placeholder stays in the script. For example, an entry with key
     * port, a blank value and defaultValue 8080 turns ${{port}} into 8080. A null parameter string
     * returns the script unchanged.
     */
    private String getScript(Middleware middleware) {
        String script = middleware.getScript();
        JSONArray parameterList = JSONArray.parseArray(middleware.getParameter());
        if (parameterList != null) {
            for (int j = 0; j < parameterList.size(); j++) {
                JSONObject parameter = parameterList.getJSONObject(j);
                String key = parameter.getString("key");
                String value = parameter.getString("value");
                String defaultValue = parameter.getString("defaultValue");
                if (StringUtils.isBlank(key)) {
                    LogUtil.getLogger().warn("can't get parameter key: {}", parameter.toJSONString());
                } else {
                    if (StringUtils.isBlank(value)) {
                        if (StringUtils.isNotBlank(defaultValue)) {
                            value = defaultValue;
                        } else {
                            LogUtil.getLogger().warn("can't get parameter value: {}", parameter.toJSONString());
                            continue;
                        }
                    }
                    script = StringUtils.replace(script, "${{" + key + "}}", value);
                }
            }
        }
        return script;
    }

    /**
     * 选出资源池，并将资源池启动配置和镜像信息合并到 orderItem 的 details 中
     */
    OrderItemWithBLOBs mergeDetails(Order sfOrder, OrderItemWithBLOBs orderItem, int index) throws Exception {
        ProductWithBLOBs product = productService.getProductById(orderItem.getProductId());
        if (product == null) {
            throw new Exception("无法找到产品:" + orderItem.getProductId());
        }

        // Everything below is wrapped, so a failure writes an exception entry for the find-pool
        // step before being rethrown to handleOrderItem.
        String operation = "查找资源池";
        try {
            orderService.saveOrderItemLog(orderItem.getId(), null, "开始: " + operation, "", true);


            // deploy_policy in the item details chooses the pool strategy. The details are a JSON
            // array of launch configuration entries that are later overlaid one by one onto the
            // chosen pool's configuration.
            String resourcePoolType = pluginService.getValueByNameFromLaunchConfiguration(orderItem.getDetails(), "deploy_policy", String.class);
            JSONArray orderItemJsonArray = JSONObject.parseArray(orderItem.getDetails());
            ResourcePoolStrategyType resourcePoolStrategyType = ResourcePoolStrategyType.fromType(resourcePoolType);
            JSONObject productExtendData = JSONObject.parseObject(product.getExtendData());

            Workspace workspace = workspaceService.selectWorkspaceById(sfOrder.getWorkspaceId());
            if (workspace == null) {
                throw new Exception("未找到订单的工作空间:" + sfOrder.getWorkspaceId());
            }

            // Pools referenced directly by the launch configuration take precedence. Only when
            // none match are pools found through the configuration's tags for the product
            // platform.
            List<ResourcePool> resourcePoolList = resourcePoolService.getResourcePoolFromLaunchConfiguration(orderItem.getDetails(), workspace);
            if (CollectionUtils.isEmpty(resourcePoolList)) {
                resourcePoolList = resourcePoolService.getResourcePoolFromLaunchConfigurationTags(orderItem.getDetails(), product.getPlatform(), workspace);
            }
            //针对powervc增加了imageId过滤
            List<ResourcePool> resourcePoolListResult = null;
            // For the one plugin platform named here, the candidate pools are filtered further by
            // the product's image data; other platforms use the list as it is. An empty result
            // fails the item.
            if (product.getPlatform().equalsIgnoreCase("bralelor-powervc-plugin")) {
                resourcePoolListResult = resourcePoolService.getResourcePoolFromLaunchConfigurationImageId(resourcePoolList, productExtendData);
            } else {
                resourcePoolListResult = resourcePoolList;
            }
            if (CollectionUtils.isEmpty(resourcePoolListResult))
                throw new Exception("未找到匹配的资源池");

            ResourcePool resourcePool;
            // DISPERSION spreads the machines of one item across pools by adding the machine index
            // to a value taken from the order's create time. CONCENTRATED uses that value alone,
            // so every machine of the order lands in the same pool. Any other strategy picks at
            // random. Example with 3 pools and a create-time int of 1000: CONCENTRATED always
            // picks pool 1 (1000 % 3), and DISPERSION picks pools 1, 2 and 0 for indexes 0, 1 and
            // 2.
            switch (resourcePoolStrategyType) {
                case DISPERSION:
                    resourcePool = resourcePoolListResult.get((Math.abs(sfOrder.getCreateTime().intValue()) + index) % (resourcePoolListResult.size()));
                    break;
                case CONCENTRATED:
                    resourcePool = resourcePoolListResult.get(Math.abs(sfOrder.getCreateTime().intValue()) % resourcePoolListResult.size());
                    break;
                default:
                    resourcePool = resourcePoolListResult.get(RandomUtils.nextInt(0, resourcePoolListResult.size()));
                    break;
            }
            // OS and version come from the product, not from the pool. Images are listed for the
            // chosen pool's account and for the regionId read from the pool's launch
            // configuration, and only the first image is used.
            String os = productExtendData.getString("vm_os");
            String osVersion = productExtendData.getString("vm_os_version");
            String regionId = pluginService.getValueByNameFromLaunchConfiguration(resourcePool.getLaunchConfiguration(), "regionId", String.class);

            List<ImageDTO> images = imageService.listImage(resourcePool.getAccountId(), regionId, os, osVersion, null);
            if (CollectionUtils.isEmpty(images)) {
                String exceptionMessage = "资源池 " + resourcePool.getName() + " 中未找到 " + os + osVersion + " 镜像";
                LogUtil.error(exceptionMessage + ", regionId: " + regionId);
                throw new Exception(exceptionMessage);
            }

            // Overlay order: the pool configuration is the base. Then come each item entry, the
            // image id (also written as templateName), description, OS fields, an optional
            // customSpec and each image extra property, and finally accountId. Each call receives
            // the previous result, so for a shared name the value set later is applied last.
            // createVirtualMachine reads accountId back from these details.
            String launchConfiguration = resourcePool.getLaunchConfiguration();
            for (int i = 0; i < orderItemJsonArray.size(); i++) {
                launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                        orderItemJsonArray.getJSONObject(i).toJSONString(), true);
            }

            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "imageId", images.get(0).getImageId(), true);
            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "templateName", images.get(0).getImageId(), true);
            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "description", images.get(0).getDescription(), true);
            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "vm_os", os, true);
            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "vm_os_version", osVersion, true);
            //镜像带有自定义规范时写入customSpec
            if (StringUtils.isNotBlank(images.get(0).getCustomization())) {
                launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                        "customSpec", images.get(0).getCustomization(), true);
            }

            if (StringUtils.isNotBlank(images.get(0).getExtProperties())) {
                JSONArray imageExtProperties = JSONObject.parseArray(images.get(0).getExtProperties());
                for (int i = 0; i < imageExtProperties.size(); i++) {
                    launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                            imageExtProperties.getJSONObject(i).toJSONString(), true);
                }
            }

            launchConfiguration = pluginService.setValueByName4LaunchConfiguration(launchConfiguration,
                    "accountId", resourcePool.getAccountId(), true);
            orderItem.setDetails(launchConfiguration);

            orderService.saveOrderItemLog(orderItem.getId(), null, "结束: " + operation, "资源池: " + resourcePool.getName(), true);
            return orderItem;
        } catch (Exception e) {
            orderService.saveOrderItemLog(orderItem.getId(), null, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("mergeDetails, orderItemId: " + orderItem.getId(), e);
            throw e;
        }
    }

    /**
     * Clones an existing cloud server into a new one described by the item details, parsed as a
     * CloudServerCloneDTO. The source is looked up by templateId, and the plugin of its account
     * performs cloneVm and returns an F2CInstance. That instance is saved under a freshly
     * generated id and reconciled with the source by repairClonedServer. Failures are logged and
     * rethrown.
     */
    private void cloneVirtualMachine(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        LogUtil.getLogger().info("clone vm for orderItem: {}", JSONObject.toJSONString(orderItem));
        String orderItemId = orderItem.getId();
        CloudServerCloneDTO vm = JSONArray.parseObject(orderItem.getDetails(), CloudServerCloneDTO.class);
        try {
            LogUtil.info("start clone vm:" + vm.getVmName());
            String vmId = vm.getTemplateId();
            JSONObject params = (JSONObject) JSONObject.toJSON(vm);
            // network is sent as a one-element array holding the DTO's single network, and index
            // is fixed to 1 because a clone item produces one machine.
            params.put("network", new String[]{vm.getNetwork()});

            CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(vmId);
            String newCloudServerId = UUID.randomUUID().toString();
            params.put("index", 1);
            String targetVmName = vm.getVmName();
            // A server already known under the target name in the same account means cloning is
            // skipped. If its instance id equals the item id, its logs for this item are re-keyed
            // to the item id with --retry appended, so they no longer show under the item.
            List<CloudServer> readyServers = cloudServerService.getByInstanceId(cloudServer.getAccountId(), targetVmName);

            if (readyServers.size() > 0) {
                //目标机器已存在时，将属于该 OrderItem 的已有日志标记为重试
                readyServers.forEach(readyServer -> {
                    if (orderItemId.equals(readyServer.getInstanceId())) {
                        OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
                        orderItemLogExample.createCriteria().andOrderItemIdEqualTo(orderItemId).andResourceIdEqualTo(readyServer.getId());
                        OrderItemLog orderItemLog = new OrderItemLog();
                        orderItemLog.setOrderItemId(orderItemId + "--retry");
                        orderItemLogMapper.updateByExampleSelective(orderItemLog, orderItemLogExample);
                    }
                });
                orderService.saveOrderItemLog(orderItemId, newCloudServerId, "跳过: 克隆虚拟机", "已存在虚拟机：" + targetVmName, true);
            } else {
                String output = String.format("源机器: %s, 目标机器：%s", cloudServer.getInstanceName(), targetVmName);
                orderService.saveOrderItemLog(orderItemId, newCloudServerId, "开始: 克隆虚拟机", output, true);
                F2CInstance f2CInstance = (F2CInstance) pluginUtilService.invokeCustomMethod(cloudServer.getAccountId(), "cloneVm", params);
                orderService.saveOrderItemLog(orderItemId, newCloudServerId, "结束: 克隆虚拟机", output, true);
                // The returned instance's IP list is replaced by the requested IP, and a blank
                // hostname is filled from the request, before the instance is serialised and
                // saved.
                f2CInstance.setIpArray(new ArrayList<String>() {{
                    add(vm.getIp());
                }});
                orderItem.getCustomData();
                if (StringUtils.isBlank(f2CInstance.getHostname())) {
                    f2CInstance.setHostname(vm.getHostname());
                }
                String resultStr = JSONObject.toJSONString(f2CInstance);
                if (LogUtil.getLogger().isDebugEnabled()) {
                    LogUtil.getLogger().debug("resource created: {}", resultStr);
                }
                if (StringUtils.isBlank(resultStr)) {
                    throw new Exception("克隆虚拟机返回结果为空");
                }
                JSONObject object = new JSONObject();
                String resourceId = f2CInstance.getResourceId();
                // Without a resource id from the plugin the clone cannot be linked to the cloud
                // resource, so the item fails here before anything is saved.
                if (StringUtils.isBlank(resourceId)) {
                    throw new Exception("未能获取资源Id");
                }
                object.put("resourceId", resourceId);
                object.put("accountId", cloudServer.getAccountId());
                object.put("remark", vm.getRemark());

                CloudServer newCloudServer = cloudServerService.saveServer(newCloudServerId, orderItem, order, object, resultStr);
                // If the saved record has no management IP, the requested IP is set on it before
                // repairClonedServer receives it.
                if (StringUtils.isBlank(newCloudServer.getManagementIp())) {
                    newCloudServer.setManagementIp(vm.getIp());
                }
                cloudServerService.repairClonedServer(cloudServer, newCloudServer);
                vmTagService.saveResourceTags(newCloudServerId, JSONArray.toJSONString(vm.getTags()));

                OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                        , newCloudServerId, newCloudServer.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), "克隆", "虚拟机");
            }
            // 更新sfIp关联的resourceId
            if (StringUtils.isNotBlank(vm.getVmIp().getId())) {
                VmIp tmpSfIp = new VmIp();
                tmpSfIp.setId(vm.getVmIp().getId());
                tmpSfIp.setStatus(ResourceConstants.IpStatus.used.toString());
                tmpSfIp.setResourceId(newCloudServerId);
                tmpSfIp.setResourceType("vm");
                tmpSfIp.setOrderItemId(orderItemId);
                ipPoolService.updateIpWithResource(tmpSfIp);
            }
        } catch (Exception e) {
            LogUtil.error(String.format("克隆虚拟机异常， %s", e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Deletes the machine behind the item's first resource link. If no link exists, the item fails
     * immediately. A true plugin result logs the end step and an operation log entry. A false
     * result logs a failure and calls F2CException.throwException.
     */
    private void deleteVirtualMachine(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        LogUtil.getLogger().info("createResource for orderItem: {}", JSONObject.toJSONString(orderItem));

        OrderItemResourceExample example = new OrderItemResourceExample();
        String orderItemId = orderItem.getId();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);

        if (CollectionUtils.isEmpty(orderItemResources)) {
            throw new Exception("相关资源不存在");
        }

        String resourceId = orderItemResources.get(0).getResourceId();
        CloudServer cloudServer = cloudServerService.get(resourceId);

        String instanceName = cloudServer.getInstanceName();
        orderService.saveOrderItemLog(orderItemId, resourceId, "开始: 删除虚拟机: " + instanceName, "", true);
        boolean result = cloudServerService.deleteInstance(cloudServer);
        if (result) {
            orderService.saveOrderItemLog(orderItemId, resourceId, "结束: 删除虚拟机: " + instanceName, "", true);
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                    , resourceId, cloudServer.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), "删除", "虚拟机");
        } else {
            orderService.saveOrderItemLog(orderItemId, instanceName, "无法删除虚拟机", "插件返回false", false);
            F2CException.throwException("删除虚拟机失败");
        }
    }

    /**
     * Changes the CPU, memory or instance type of the item's first linked machine. Quota is
     * validated before the plugin call. The plugin's allocateResource receives the account
     * credential, the instance id as both instanceId and resourceId, region and host, plus the
     * entries of the details' updatedText. The F2CInstance it returns supplies the new sizes.
     */
    private void updateVirtualMachine(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        LogUtil.getLogger().info("createResource for orderItem: {}", JSONObject.toJSONString(orderItem));

        String operation = "虚拟机配置变更";
        OrderItemResourceExample example = new OrderItemResourceExample();
        String orderItemId = orderItem.getId();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);

        if (CollectionUtils.isEmpty(orderItemResources))
            throw new Exception("相关资源不存在");

        String resourceId = orderItemResources.get(0).getResourceId();

        try {
            CloudServer serverInfo = cloudServerService.get(resourceId);
            orderService.saveOrderItemLog(orderItemId, resourceId, "开始: " + operation, "", true);
            orderService.validateQuota(order, orderItem);

            CloudAccount cloudAccount = cloudAccountService.selectAccountById(serverInfo.getAccountId());
            if (cloudAccount == null)
                throw new Exception("无法找到云账号");

            String instanceId = "";
            //hyperv 使用 instanceId，其他平台优先使用 instanceUuid
            if (!"bralelor-hyperv-plugin".equals(cloudAccount.getPluginName()) && serverInfo.getInstanceUuid() != null && (!"".equals(serverInfo.getInstanceUuid()))) {
                instanceId = serverInfo.getInstanceUuid();
            } else {
                instanceId = serverInfo.getInstanceId();
            }

            JSONObject object = new JSONObject();
            ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            object.put("credential", cloudAccount.getCredential());
            object.put("resourceType", orderItem.getResourceType());
            object.put("instanceId", instanceId);
            object.put("accountId", cloudAccount.getId());
            object.put("resourceId", instanceId);
            object.put("region", serverInfo.getRegion());
            object.put("regionId", serverInfo.getRegion());
            // updatedText is itself a JSON array string inside the details object;
            // parseLaunchConfiguration copies each entry's value onto the request under its name.
            parseLaunchConfiguration(object, JSONObject.parseObject(orderItem.getDetails()).getString("updatedText"));

            object.put("host", serverInfo.getHost());

            Object[] methodparams = new Object[2];
            methodparams[0] = object.toString();
            methodparams[1] = "vm";
            F2CInstance result = (F2CInstance) pluginService.executePluginMethod(cp, "allocateResource", methodparams);
            LogUtil.getLogger().info("resource updated: {}", JSONObject.toJSON(result));

            if (StringUtils.isBlank(instanceId)) {
                throw new Exception("未能获取资源Id");
            }

            // Only vm items write the new sizes back. The bean carries just the existing id and
            // the four values from the plugin result.
            if (StringUtils.equals(orderItem.getResourceType(), ProductConstants.ResourceType.vm.toString())) {
                CloudServer cloudServer = new CloudServer();
                // virtual machine
                cloudServer.setId(resourceId);
                cloudServer.setCpu(result.getCpu());
                cloudServer.setMemory(result.getMemory());
                cloudServer.setInstanceType(result.getInstanceType());
                cloudServer.setInstanceTypeDescription(result.getInstanceTypeDescription());
                cloudServerService.updateServer(cloudServer);

                OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                        , resourceId, serverInfo.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), "更新", "虚拟机配置");
            }

            // The log compares the record read before the change with the plugin result, for
            // example CPU 2 and memory 4 before, and CPU 4 and memory 8 after.
            String beforeChange = "CPU: " + serverInfo.getCpu() + "核, " + "内存: " + serverInfo.getMemory() + "G, 类型：" + serverInfo.getInstanceType();
            String afterChange = "CPU: " + result.getCpu() + "核, " + "内存: " + result.getMemory() + "G, 类型：" + result.getInstanceType();
            orderService.saveOrderItemLog(orderItemId, resourceId, "结束: " + operation, "变更前: " + beforeChange + "变更后: " + afterChange, true);
        } catch (Exception e) {
            orderService.saveOrderItemLog(orderItemId, resourceId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("updateResource, orderItemId: " + orderItemId, e);
            throw e;
        }
    }

    /**
     * Resizes or adds disks of the item's first linked machine through the plugin's editDisk. The
     * details hold updatedText, a JSON array string with one entry per disk. Totals before and
     * after are derived from it, and the after total is stored as the server's disk size. With
     * autoMount set and at least one added disk, OS scripts run around editDisk to save disk state
     * and then mount the new disks.
     */
    private void updateVirtualMachineDisk(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        LogUtil.getLogger().info("updateVirtualMachineDisk for orderItem: {}", JSONObject.toJSONString(orderItem));

        String operation = "虚拟机磁盘变更";
        OrderItemResourceExample example = new OrderItemResourceExample();
        String orderItemId = orderItem.getId();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);

        if (CollectionUtils.isEmpty(orderItemResources))
            throw new Exception("相关资源不存在");

        String resourceId = orderItemResources.get(0).getResourceId();

        try {
            orderService.saveOrderItemLog(orderItemId, resourceId, "开始: " + operation, "", true);
            orderService.validateQuota(order, orderItem);

            CloudServer serverInfo = cloudServerService.get(resourceId);
            if (serverInfo == null) {
                throw new Exception("相关资源不存在");
            }
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(serverInfo.getAccountId());
            if (cloudAccount == null)
                throw new Exception("无法找到云账号");

            String instanceId = "";
            //hyperv 使用 instanceId，其他平台优先使用 instanceUuid
            if (!"bralelor-hyperv-plugin".equals(cloudAccount.getPluginName()) && serverInfo.getInstanceUuid() != null && (!"".equals(serverInfo.getInstanceUuid()))) {
                instanceId = serverInfo.getInstanceUuid();
            } else {
                instanceId = serverInfo.getInstanceId();
            }
            JSONObject object = new JSONObject();
            ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            object.put("credential", cloudAccount.getCredential());
            object.put("resourceType", "disk");
            object.put("instanceId", instanceId);
            object.put("accountId", cloudAccount.getId());
            object.put("resourceId", instanceId);
            // For accounts of the plugin compared here, the server's host is sent in place of the
            // region.
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                object.put("region", serverInfo.getHost());
                object.put("regionId", serverInfo.getHost());
            } else {
                object.put("region", serverInfo.getRegion());
                object.put("regionId", serverInfo.getRegion());
            }
            JSONObject details = JSONObject.parseObject(orderItem.getDetails());

            List<JSONObject> updatedTextObject = JSONObject.parseArray(JSONObject.parseObject(orderItem.getDetails()).getString("updatedText"), JSONObject.class);
            Integer beforeChangeSum = 0;
            Integer afterChangeSum = 0;
            List<NewDiskDTO> newDisks = new ArrayList<>();
            String mountDir = null;
            // Each disk entry gives size and newSize, where newSize 0 means unchanged. Example:
            // {size 40, newSize 0} and {size 0, newSize 100, isAdd true} give a before total of 40
            // and an after total of 140, plus one NewDiskDTO for the added disk.
            for (JSONObject disk : updatedTextObject) {
                Integer newSize = disk.getInteger("newSize");
                Integer size = disk.getInteger("size");
                JSONArray diskConfig = disk.getJSONArray("diskConfig");
                boolean isAdd = disk.getBooleanValue("isAdd");
                beforeChangeSum += size;
                //newSize为0表示该磁盘大小未变更
                if (newSize == 0) {
                    afterChangeSum += size;
                } else {
                    afterChangeSum += newSize;
                    // mountDir is declared outside the loop. An added disk without its own
                    // mountDir setting therefore reuses the value found for an earlier added disk;
                    // only while none has been found does it become NONE.
                    if (isAdd) {
                        //此处分磁盘进行处理
                        if (diskConfig != null && diskConfig.size() > 0) {
                            for (int i = 0; i < diskConfig.size(); i++) {
                                JSONObject item = diskConfig.getJSONObject(i);
                                if (item != null) {
                                    if (StringUtils.equals(item.getString("name"), "mountDir")) {
                                        mountDir = item.getString("value");
                                    }
                                }
                            }
                        }
                        NewDiskDTO newDisk = new NewDiskDTO();
                        newDisk.setSize(size);
                        newDisk.setNewSize(newSize);
                        if (StringUtils.isBlank(mountDir)) {
                            // 添加磁盘后自动挂载，但是未填写挂载目录
                            mountDir = "NONE";
                        }
                        newDisk.setMountDir(mountDir);
                        newDisks.add(newDisk);
                    }
                }
            }

            // Flattens each disk's diskConfig entries onto the disk object before the list is
            // sent, so the plugin sees settings such as mountDir as plain fields.
            parseDiskConfiguration(updatedTextObject);
            object.put("disks", updatedTextObject);


            if (StringUtils.isBlank(instanceId)) {
                throw new Exception("未能获取资源Id");
            }

            CloudServer cloudServer = new CloudServer();
            // virtual machine
            cloudServer.setId(resourceId);
            cloudServer.setDisk(afterChangeSum);
            boolean autoMount = details.getBooleanValue("autoMount");
            // Auto-mount needs login data. The credential loop keeps the last credential with a
            // non-blank username, and an empty credential list fails the change. The mount
            // directories of all added disks are joined with spaces, for example '/data NONE'.
            if (autoMount && cloudServer != null && newDisks.size() > 0) {
                String scriptId = UUIDUtil.newUUID();
                CloudServer dbCloudServer = cloudServerService.getCloudServerById(resourceId);
                List<CloudServerCredential> credentials = cloudServerService.getCloudServerCredentials(resourceId);
                if (credentials != null && credentials.size() > 0) {
                    for (CloudServerCredential credential : credentials) {
                        if (StringUtils.isNotBlank(credential.getUsername())) {
                            object.put("imageLoginPassword", credential.getPassword());
                            object.put("loginUser", credential.getUsername());
                        }
                    }
                } else {
                    throw new Exception("缺少登录信息，请在管理信息设置中添加");
                }
                String mountDirs = StringUtils.join(newDisks.stream().map(NewDiskDTO::getMountDir).collect(Collectors.toList()), " ");
                // The SAVE_DISK_INFO script runs before editDisk and MOUNT_NEW_DISK after it. Both
                // use mode edit and the same scriptId substituted for ${{script_uuid}}.
                runMountDiskScript(scriptId, dbCloudServer.getOs(), dbCloudServer.getOsVersion(), mountDirs, "edit", object, cp, ScriptConstants.Name.SAVE_DISK_INFO);
                cp.invokeCustomMethod("editDisk", object.toString());
                String mountOperation = "挂载文件系统";
                orderService.saveOrderItemLog(orderItem.getId(), resourceId, "开始: " + mountOperation, "", true);
                if (cloudServer == null) {
                    return;
                }
                runMountDiskScript(scriptId, dbCloudServer.getOs(), dbCloudServer.getOsVersion(), mountDirs, "edit", object, cp, ScriptConstants.Name.MOUNT_NEW_DISK);
                orderService.saveOrderItemLog(orderItem.getId(), resourceId, "结束: " + mountOperation, "", true);
            } else {
                cp.invokeCustomMethod("editDisk", object.toString());
            }
            LogUtil.getLogger().info("resource disks updated.");
            // The server record gets the new disk total only after the plugin calls have returned.
            cloudServerService.updateServer(cloudServer);
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                    , resourceId, serverInfo.getInstanceName(), ResourceTypeConstants.CLOUD_DISK.name(), "更新", "磁盘");

            String beforeChange = "硬盘：" + beforeChangeSum + " G";
            String afterChange = "硬盘：" + afterChangeSum + " G";
            orderService.saveOrderItemLog(orderItemId, resourceId, "结束: " + operation, "变更前: " + beforeChange + ", 变更后: " + afterChange, true);
        } catch (Exception e) {
            orderService.saveOrderItemLog(orderItemId, resourceId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("updateVirtualMachineDisk, orderItemId: " + orderItemId, e);
            throw e;
        }
    }

    /**
     * Looks up the script for the OS, version and script name and fills ${{disk_update_mode}},
     * ${{script_uuid}} and ${{mount_dir_list}}. It then base64-encodes the script and calls the
     * plugin's executeScript. The script bean's fields are merged into a copy of object, and then
     * object is put back on top, so on a shared key the caller's value wins over the script's. A
     * blank OS or version, or no matching script, throws before the plugin is called.
     */
    public void runMountDiskScript(String scriptId, String vmOs, String vmOsVersion, String mountDirs, String mode, JSONObject object, ICloudProvider cp, ScriptConstants.Name scriptName) throws Exception {
        if (!StringUtils.isBlank(vmOs) && !StringUtils.isBlank(vmOsVersion)) {
            Script mountScript = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, scriptName.name());
            if (mountScript == null) {
                throw new Exception("未找到新磁盘挂载脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
            }
            String scriptContent = mountScript.getScript();
            scriptContent = StringUtils.replace(scriptContent, "${{disk_update_mode}}", mode);
            scriptContent = StringUtils.replace(scriptContent, "${{script_uuid}}", scriptId);
            scriptContent = StringUtils.replace(scriptContent, "${{mount_dir_list}}", mountDirs);
            mountScript.setScript(CodingUtil.base64Encoding(scriptContent));
            JSONObject tmp = (JSONObject) object.clone();
            JSONObject scriptJson = (JSONObject) JSONObject.toJSON(mountScript);
            for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                tmp.put(e.getKey(), e.getValue());
            }
            tmp.putAll(object);
            Object[] methodParams = new Object[]{tmp.toString()};
            pluginService.executePluginMethod(cp, "executeScript", methodParams);
        } else {
            throw new Exception("该机器未设置管理信息，请前往[/资源管理/虚拟机/操作/设置管理信息]");
        }
    }

    /**
     * Sets a new expiry on the single server linked to the order; any other count of linked
     * servers fails the item. The details parse to a ResourceUpdateDTO whose updatedText is a
     * nested JSON string holding expiredTime in milliseconds. A null expiry is written as is and
     * shown with the never-expires label in the log; other values are formatted as yyyy-MM-dd.
     */
    private void updateExpiredTime(OrderItemWithBLOBs orderItem, Order order) throws Exception {
        LogUtil.getLogger().info("updateExpiredTime for orderItem: {}", JSONObject.toJSONString(orderItem));
        String operation = "虚拟机续期申请";

        List<VmCloudServerDTO> servers = cloudServerService.getServersByOrderId(order.getId());
        if (CollectionUtils.size(servers) != 1) {
            throw new Exception("修改到期时间时订单关联的机器数量有误");
        }
        String orderItemId = orderItem.getId();
        ResourceUpdateDTO expiredTimeRequest = (ResourceUpdateDTO) JSON.parseObject(orderItem.getDetails(), ResourceUpdateDTO.class);
        VmCloudServerDTO vmCloudServer = servers.get(0);
        String vmCloudServerId = vmCloudServer.getId();

        try {
            Long currentExpiredTime = vmCloudServer.getExpiredTime();
            Long expiredTime = JSON.parseObject(expiredTimeRequest.getUpdatedText(), ExpiredTimeRequest.class).getExpiredTime();
            orderService.saveOrderItemLog(orderItemId, vmCloudServerId, "开始: " + "更新虚拟机: " + vmCloudServer.getInstanceName(), "", true);
            VmCloudServer cloudServer = new VmCloudServer();
            // virtual machine
            cloudServer.setCloudServerId(vmCloudServerId);
            cloudServer.setExpiredTime(expiredTime);
            cloudServerService.updateServerExpiredTime(cloudServer);
            String beforeChange = "永不到期";
            String afterChange = "永不到期";
            if (currentExpiredTime != null) {
                beforeChange = DateFormatUtils.format(currentExpiredTime, "yyyy-MM-dd");
            }
            if (expiredTime != null) {
                afterChange = DateFormatUtils.format(expiredTime, "yyyy-MM-dd");
            }
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                    , vmCloudServerId, vmCloudServer.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), "更新", "虚拟机到期时间");
            orderService.saveOrderItemLog(orderItemId, vmCloudServerId, "结束: " + operation, ", 变更前: " + beforeChange + ", 变更后: " + afterChange, true);
        } catch (Exception e) {
            orderService.saveOrderItemLog(orderItemId, vmCloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("updateExpiredTime, orderItemId: " + orderItemId, e);
            throw e;
        }
    }

    /**
     * Copies each name/value pair of a disk's diskConfig array onto the disk itself, overwriting
     * fields of the same name. Example: {size 100, diskConfig [{name mountDir, value /data}]}
     * gains mountDir /data. Disks without diskConfig are left unchanged, and the list is modified
     * in place.
     */
    void parseDiskConfiguration(List<JSONObject> disks) {
        disks.forEach(disk -> {
            JSONArray diskConfig = disk.getJSONArray("diskConfig");
            if (diskConfig != null) {
                for (int i = 0; i < diskConfig.size(); i++) {
                    JSONObject config = diskConfig.getJSONObject(i);
                    String name = config.getString("name");
                    Object value = config.getObject("value", Object.class);
                    disk.put(name, value);
                }
            }
        });
    }

    /**
     * Creates one machine of an item; multiResourceIndex selects which one of the item's count.
     * The server id is generated up front, so IP reservations and logs can reference it before the
     * plugin returns. The request JSON is built from the merged details, IPs, expressions and
     * per-index values, sent to createResource and saved, then configured by
     * postCreateVirtualMachine. On any failure the IPs reserved for the id are released unless the
     * IP step already finished, and the exception is rethrown.
     */
    private void createVirtualMachine(OrderItemWithBLOBs orderItem, Order order, int multiResourceIndex) throws Exception {
        LogUtil.getLogger().info("createResource for orderItem: {}", JSONObject.toJSONString(orderItem));

        String operation = "创建资源";
        String resultStr = "";
        String cloudServerId = UUID.randomUUID().toString();
        Map<String, Boolean> result = new HashMap<>();

        String orderItemId = orderItem.getId();
        try {
            // Quota is checked for a single machine by validating a copy with count 1, since this
            // method runs once per machine of the item.
            OrderItemWithBLOBs tmpSfOrderItemWithBLOBs = BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem);
            tmpSfOrderItemWithBLOBs.setCount(1);
            orderService.saveOrderItemLog(orderItemId, cloudServerId, "开始: " + operation, "", true);
            orderService.validateQuota(order, tmpSfOrderItemWithBLOBs);

            ProductWithBLOBs product = productService.getProductById(orderItem.getProductId());
            if (product == null) {
                throw new Exception("无法找到产品:" + orderItem.getProductId());
            }

            String accountId = pluginService.getValueByNameFromLaunchConfiguration(orderItem.getDetails(), "accountId", String.class);
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(accountId);
            if (cloudAccount == null)
                throw new Exception("无法找到云账号, id:" + accountId);

            JSONObject object = new JSONObject();
            ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            object.put("credential",
                    new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            object.put("resourceType", ProductConstants.ResourceType.vm.toString());
            parseLaunchConfiguration(object, orderItem.getDetails());
            if (PluginConstants.PLATFORM.VSPHERE.getName().equals(product.getPlatform())) {
                JSONArray selectResourcePoolIds = object.getJSONArray("userSelectResourcePoolIds");
                JSONArray netIds = object.getJSONArray("network");
                object.remove("ip");
                if (netIds != null) {
                    for (Object id : netIds) {
                        JSONObject childObj = object.getJSONObject(String.valueOf(id));
                        parseIp(childObj, orderItemId, cloudServerId, multiResourceIndex, selectResourcePoolIds);
                        setIpValue(object, childObj, multiResourceIndex, false);
                    }
                }
            } else {
                parseIp(object, orderItemId, cloudServerId);
            }
            // Expressions are evaluated after IPs are set, so a static address is available to
            // them as ipAddress.
            parseExpression(object, orderItem.getDetails(), orderItem);

            //当虚机为多个连续批量创建时 取相对应的hostname
            if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString("hostname"))) {
                String[] hostNames = object.getString("hostname").split(",");
                if (hostNames != null && hostNames.length > multiResourceIndex) {
                    object.put("hostname", hostNames[multiResourceIndex]);
                } else {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "警告: ", "未获取到足够的HostName，将使用：" + hostNames[hostNames.length - 1],false);
                    object.put("hostname", hostNames[hostNames.length - 1]);
                }
            }

            //当虚机为多个连续批量创建时 取相对应的Remark
            String key = "remark";
            // Remarks follow the same index rule, but reuse the last value without a warning when
            // there are fewer remarks than machines.
            if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString(key))) {
                String[] values = object.getString(key).split(",");
                if (values != null && values.length > multiResourceIndex) {
                    object.put(key, values[multiResourceIndex]);
                } else {
                    object.put(key, values[values.length - 1]);
                }
            }
            //当虚机为多个连续批量创建时 取相对应的vmName
            if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString("vmName"))) {
                String[] vmNames = object.getString("vmName").split(",");
                if (vmNames != null && vmNames.length > multiResourceIndex) {
                    object.put("vmName", vmNames[multiResourceIndex]);
                } else {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "警告: ", "未获取到足够的机器名，将使用：" + vmNames[vmNames.length - 1]+multiResourceIndex,false);
                    object.put("vmName", vmNames[vmNames.length - 1]+multiResourceIndex);
                }
                //检查重试任务：同名机器属于该 OrderItem 时，将其已有日志标记为重试
                List<CloudServer> readyServers = cloudServerService.getByInstanceId(accountId, object.getString("vmName"));
                if (readyServers.size() > 0) {
                    readyServers.forEach(readyServer -> {
                        if (orderItemId.equals(readyServer.getInstanceId())) {
                            OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
                            orderItemLogExample.createCriteria().andOrderItemIdEqualTo(orderItemId).andResourceIdEqualTo(readyServer.getId());
                            OrderItemLog orderItemLog = new OrderItemLog();
                            orderItemLog.setOrderItemId(orderItemId + "--retry");
                            orderItemLogMapper.updateByExampleSelective(orderItemLog, orderItemLogExample);
                        }
                    });
                }

            }
            //创建前输出vmName
            if (StringUtils.isNotBlank(object.getString("vmName"))) {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId,"虚拟机名称: ", object.getString("vmName"), true);
            }

            //提交前获取分配的主机和存储信息
            List<VmResourceAllocate> allocates = resourceAllocateService.getByOrderItem(orderItem.getId(), orderItem.getOrderId());

            if (allocates.size() > 0) {
                VmResourceAllocate tmp;
                if (allocates.size() <= multiResourceIndex) {
                    tmp = allocates.get(allocates.size() - 1);
                } else {
                    tmp = allocates.get(multiResourceIndex);
                }
                object.put("hosts", new JSONArray(){{
                    add(tmp.getHost());
                }});
                object.put("datastoreNames", new JSONArray(){{
                    add(tmp.getDatastore());
                }});
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId,"虚拟机创建位置: ", "宿主机: " + object.get("hosts") + ";存储:" + object.get("datastoreNames"), true);
            }

            Object[] methodParams = new Object[1];
            // The plugin receives deploy_policy again under the key deployPolicy, and the machine
            // index under index.
            object.put("deployPolicy", object.getString("deploy_policy"));
            object.put("index", multiResourceIndex);

            // 指定了cloneVmName时以其作为镜像
            JSONObject customData = JSONObject.parseObject(orderItem.getCustomData());
            // A cloneVmName in the item's custom data replaces both imageId and templateName,
            // overriding the image chosen in mergeDetails.
            if (customData != null && customData.get("cloneVmName") != null) {
                object.put("imageId", customData.get("cloneVmName"));
                object.put("templateName", customData.get("cloneVmName"));
            }

            methodParams[0] = object.toString();
            String customSpec = object.getString("customSpec");
            if (StringUtils.isNotBlank(customSpec)) {
                orderService.saveOrderItemLog(orderItemId, cloudServerId, "指定自定义管理器：", customSpec, true);
            }

            // The plugin returns a JSON string; a blank result, or one without resourceId, fails
            // the machine. For accounts of the plugin compared below, the host reported in the
            // result is copied into object, so later steps address the same host.
            resultStr = pluginService.executePluginMethod(cp, "createResource", String.class, methodParams);
            if (LogUtil.getLogger().isDebugEnabled()) {
                LogUtil.getLogger().debug("resource created: {}", resultStr);
            }
            if (StringUtils.isBlank(resultStr)) {
                throw new Exception("创建虚拟机返回结果为空");
            }
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                object.put("host", JSONObject.parseObject(resultStr).getString("host"));
            }
            String resourceId = JSONObject.parseObject(resultStr).getString("resourceId");
            if (StringUtils.isBlank(resourceId)) {
                throw new Exception("未能获取资源Id");
            }
            object.put("resourceId", resourceId);

            // 保存资源对象
            CloudServer cloudServer = cloudServerService.saveServer(cloudServerId, orderItem, order, object, resultStr);

            // 手动保存标签
            vmTagService.saveResourceTags(cloudServerId, orderItem.getTags());
            orderService.saveOrderItemLog(orderItemId, cloudServerId, "结束: " + operation, "资源Id: " + resourceId, true);

            postCreateVirtualMachine(orderItem, cloudServerId, product, object, cp, cloudServer, result, multiResourceIndex);

            // Backup setup catches its own errors, so unlike the post-create steps above it cannot
            // fail the machine.
            postCreateVeeamBackup(orderItem, object, cloudServer);

            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), null
                    , cloudServerId, cloudServer.getInstanceName(), ResourceTypeConstants.VIRTUALMACHINE.name(), "新建", "虚拟机");
        } catch (Exception e) {
            //IP尚未设置成功时，回收分配的IP
            if (!(Boolean) Optional.ofNullable(result.get("ip")).orElse(false)) {
                ipPoolService.revocateServerIp(cloudServerId);
            }
            orderService.saveOrderItemLog(orderItemId, cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("createResource, orderItemId: " + orderItemId + ", resultStr:" + resultStr, ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    void setIpValue(JSONObject object, JSONObject childObj, int vmIndex, boolean isUseScript) {
        if (object != null) {
            JSONArray ipArr = childObj.getJSONArray("finalIpList");
            if (ipArr != null && ipArr.size() > vmIndex) {
                JSONObject ipObj = ipArr.getJSONObject(vmIndex);
                String seperator = " ";
                computeField(object, ipObj, seperator, "ip");
                computeField(object, ipObj, seperator, "mask");
                computeField(object, ipObj, seperator, "gateway");
                if (isUseScript) {
                    computeField(object, ipObj, seperator, "dns1");
                    computeField(object, ipObj, seperator, "dns2");
                } else {
                    computeTwoFieldToOne(object, ipObj, seperator, "dns1", "dns2", "dns");
                }
            }
        }
    }

    private void computeTwoFieldToOne(JSONObject object, JSONObject childObj, String seperator, String dns1, String dns2, String dns) {
        String NONE_FLAG = "NONE";
        if (childObj != null) {
            dns1 = String.valueOf(childObj.getOrDefault(dns1, NONE_FLAG));
            dns2 = String.valueOf(childObj.getOrDefault(dns2, NONE_FLAG));
        }
        String finalPlace = dns1 + "," + dns2;
        object.compute(dns, (k, v) -> v == null ? finalPlace : v + seperator + finalPlace);
    }

    /**
     * Appends exactly one token per call, with NONE standing in for a blank value, so the nth
     * token of ip, mask and gateway always belongs to the same network.
     */
    private void computeField(JSONObject object, JSONObject childObj, String seperator, String key) {
        String place = childObj.getString(key);
        if (StringUtils.isBlank(place)) {
            place = "NONE";
        }
        String finalPlace = place;
        object.compute(key, (k, v) -> v == null ? finalPlace : v + seperator + finalPlace);
    }

    /**
     * Configures a newly created machine in a fixed order: IP, password, hostname, data-disk
     * mount, domain join, middleware, then the optional INIT_OS_AFTER script. The plugin first
     * reports which init methods it handles natively. A step covered there only updates the
     * records; otherwise the OS-specific script runs through the plugin. OS and version come from
     * the product, and if either is blank only an error is logged. A failing step logs and
     * rethrows, which skips the remaining steps.
     */
    private void postCreateVirtualMachine(OrderItemWithBLOBs orderItem, String cloudServerId, ProductWithBLOBs product, JSONObject object, ICloudProvider cp, CloudServer cloudServer, Map<String, Boolean> successMap, int multiResourceIndex) throws Exception {
        String vmOs = JSONObject.parseObject(product.getExtendData()).getString("vm_os");
        String vmOsVersion = JSONObject.parseObject(product.getExtendData()).getString("vm_os_version");
        if (StringUtils.isBlank(vmOs) || StringUtils.isBlank(vmOsVersion)) {
            LogUtil.getLogger().error("no vmOs or vmOsVersion found for orderItem: {}", orderItem.getId());
        }
        List<InitMethod> initMethodList = pluginService.executePluginMethodResultList(cp, "getSupportedInitMethod", object.toJSONString());
        // A static address (anything non-blank other than dhcp) is applied and marks the IP step
        // done in successMap, so createVirtualMachine no longer releases it. dhcp and an empty ip
        // only refresh the server's IP fields.
        if (StringUtils.isNotBlank(object.getString("ip")) && !StringUtils.equals(object.getString("ip"), "dhcp")) {
            String operation = "设置IP";
            if (!isSupported(initMethodList, InitMethod.ALLOCATE_IP)) {
                try {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, object.getString("ip"), true);
                    Script script = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.ALLOCATE_IP.name());
                    if (script == null) {
                        throw new Exception("未找到修改IP脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
                    }
                    script.setScript(CodingUtil.base64Encoding(script.getScript()));
                    // Each script step sends a copy of object with the script bean's fields
                    // written over it and the script body base64-encoded. Unlike
                    // runMountDiskScript, here the script's fields win on shared keys.
                    JSONObject tmp = (JSONObject) object.clone();
                    JSONObject scriptJson = (JSONObject) JSONObject.toJSON(script);
                    for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                        tmp.put(e.getKey(), e.getValue());
                    }
                    Object[] methodParams = new Object[]{tmp.toString()};
                    // On the VSPHERE platform the plugin first maps networks to MAC addresses. The
                    // IP fields are then rebuilt per network together with those MACs before
                    // allocateIp is called.
                    if (PluginConstants.PLATFORM.VSPHERE.getName().equals(product.getPlatform())) {
                        Object macResult = pluginService.executePluginMethod(cp, "getMultiNetworkAddressMap", methodParams);
                        if (macResult instanceof Map) {
                            Map<String, String> addressMap = (Map<String, String>) macResult;
                            resetIpByMacAddress(addressMap, tmp, multiResourceIndex);
                            methodParams[0] = tmp.toString();
                        }
                    }
                    pluginService.executePluginMethod(cp, "allocateIp", methodParams);
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, object.getString("ip"), true);
                } catch (Exception e) {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                    LogUtil.error("set sfIp, orderItemId: " + orderItem.getId(), e);
                    throw e;
                }
            } else {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "分配IP", object.getString("ip"), true);
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, object.getString("ip"), true);
            }
            updateCloudServerIp(object, cloudServer);
            successMap.put("ip", true);
            // 关联vm
            VmIpExample vmIpExample = new VmIpExample();
            vmIpExample.createCriteria().andResourceIdEqualTo(cloudServer.getId()).andOrderItemIdEqualTo(orderItem.getId());
            VmIp vmIp = new VmIp();
            vmIp.setResourceType("vm");
            vmIpMapper.updateByExampleSelective(vmIp, vmIpExample);
        } else if (StringUtils.equals(object.getString("ip"), "dhcp")) {
            updateCloudServerIp(object, cloudServer);
            orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "分配IP", "DHCP", true);
        } else {
            updateCloudServerIp(object, cloudServer);
        }

        if (StringUtils.isNotBlank(object.getString("loginPassword"))) {
            if (!isSupported(initMethodList, InitMethod.SET_PASSWORD)) {
                String operation = "设置密码";
                try {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, "", true);
                    Script script = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.SET_PASSWORD.name());
                    if (script == null) {
                        throw new Exception("未找到设置密码脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
                    }
                    script.setScript(CodingUtil.base64Encoding(script.getScript()));
                    JSONObject tmp = (JSONObject) object.clone();
                    JSONObject scriptJson = (JSONObject) JSONObject.toJSON(script);
                    for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                        tmp.put(e.getKey(), e.getValue());
                    }

                    Object[] methodParams = new Object[]{tmp.toString()};
                    pluginService.executePluginMethod(cp, "resetPassword", methodParams);
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, "", true);
                } catch (Exception e) {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                    LogUtil.error("set loginPassword, orderItemId: " + orderItem.getId(), e);
                    throw e;
                }
            }

            // The stored credential keeps the guest user name only under the changGuestUserPwd
            // policy; otherwise only the password is set. It is stored whether the password was
            // set by script or natively.
            CloudServerCredential cloudServerCredential = new CloudServerCredential();
            if (StringUtils.equals(object.getString("changePasswordPolicy"), PluginConstants.PasswordPolicy.changGuestUserPwd.toString())) {
                cloudServerCredential.setUsername(object.getString("guestUser"));
            }
            cloudServerCredential.setPassword(object.getString("loginPassword"));
            cloudServerCredential.setCloudServerId(cloudServer.getId());
            cloudServerService.refreshServerPassword(cloudServerCredential);
        }

        if (StringUtils.isNotBlank(object.getString("hostname"))) {
            if (!isSupported(initMethodList, InitMethod.SET_HOSTNAME)) {
                String operation = "设置Hostname";
                try {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, "", true);
                    Script script = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.SET_HOSTNAME.name());
                    if (script == null) {
                        throw new Exception("未找到设置Hostname脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
                    }
                    script.setScript(CodingUtil.base64Encoding(script.getScript()));
                    JSONObject tmp = (JSONObject) object.clone();
                    JSONObject scriptJson = (JSONObject) JSONObject.toJSON(script);
                    for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                        tmp.put(e.getKey(), e.getValue());
                    }

                    Object[] methodParams = new Object[]{tmp.toString()};
                    pluginService.executePluginMethod(cp, "resetHostname", methodParams);
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, object.getString("hostname"), true);
                } catch (Exception e) {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                    LogUtil.error("set Hostname, orderItemId: " + orderItem.getId(), e);
                    throw e;
                }
            }
            // The hostname is written to the record whether it was set by script or natively.
            cloudServer.setHostname(object.getString("hostname"));
            cloudServerService.updateServer(cloudServer);
        }

        // 处理数据盘
        Integer dataDiskSize = object.getInteger("dataDiskSize");
        String mountDir = object.getString("mountDir");
        if (dataDiskSize != null && StringUtils.isNotBlank(mountDir) && dataDiskSize > 0) {
            String mountOperation = "挂载文件系统";
            try {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + mountOperation, "", true);
                runMountDiskScript(UUIDUtil.newUUID(), vmOs, vmOsVersion, mountDir, "new", object, cp, ScriptConstants.Name.MOUNT_NEW_DISK);
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + mountOperation, "", true);
            } catch (Exception e) {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + mountOperation, e.getMessage(), false);
                LogUtil.error("mount disk, orderItemId: " + orderItem.getId(), e);
                throw e;
            }
        }
        //加域
        if (StringUtils.containsIgnoreCase(vmOs, "win") && object.get("addDomain") != null && object.getBoolean("addDomain") && !isSupported(initMethodList, InitMethod.ADD_DOMAIN)) {
            String operation = "加域";
            try {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, "", true);
                Script script = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.ADD_DOMAIN.name());
                if (script == null) {
                    throw new Exception("未找到" + operation + "脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
                }
                script.setScript(CodingUtil.base64Encoding(script.getScript()));
                JSONObject tmp = (JSONObject) object.clone();
                JSONObject scriptJson = (JSONObject) JSONObject.toJSON(script);
                for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                    tmp.put(e.getKey(), e.getValue());
                }
                Object[] methodparams = new Object[]{tmp.toString()};
                pluginService.executePluginMethod(cp, "addDomain", methodparams);
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, object.getString("domainName"), true);
            } catch (Exception e) {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                LogUtil.error("add domain, orderItemId: " + orderItem.getId(), e);
                throw e;
            }
        }

        // Middleware ids come from selectMiddlewareList in the item's custom data, each with its
        // own parameters array. For each one, the stored script first gets the file server
        // address, then parameter placeholders filled as in getScript, then the machine's ip as
        // system_local_ip. The script is then base64-encoded and executed, and a restart flag
        // reboots the machine with the same parameters. The first failure stops the remaining
        // middleware.
        if (StringUtils.isNotBlank(orderItem.getCustomData()) && StringUtils.containsIgnoreCase(orderItem.getCustomData(), "selectMiddlewareList")) {
            JSONArray middlewareList = JSONObject.parseObject(orderItem.getCustomData()).getJSONArray("selectMiddlewareList");
            String operation = "安装中间件";
            for (int i = 0; i < middlewareList.size(); i++) {
                try {
                    JSONObject midWareJSONObject = middlewareList.getJSONObject(i);
                    String midWareId = midWareJSONObject.getString("id");
                    Middleware middleware = middlewareService.getMiddlewareById(midWareId);
                    if (middleware == null) {
                        throw new Exception("未找到中间件脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion + ", 中间件Id:" + midWareId);
                    }
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, middleware.getName(), true);
                    String scriptContent = middleware.getScript();

                    // 替换系统文件下载地址
                    if (scriptContent.contains("${{SYSTEM_FILE_SERVER}}")) {
                        String systemFileServer = systemParameterService.selectParameterByKey("SYSTEM_FILE_SERVER");
                        // A value matching the one tested here is only logged as an error; it is
                        // still substituted into the script.
                        if (StringUtils.equals(systemFileServer, "http://#IP#")) {
                            LogUtil.error("系统参数中获取文件服务器地址为：" + systemFileServer);
                        }
                        scriptContent = StringUtils.replace(scriptContent, "${{SYSTEM_FILE_SERVER}}", systemFileServer);
                    }

                    JSONArray parameterList = midWareJSONObject.getJSONArray("parameters");
                    for (int j = 0; j < parameterList.size(); j++) {
                        JSONObject parameter = parameterList.getJSONObject(j);
                        String key = parameter.getString("key");
                        String value = parameter.getString("value");
                        String defaultValue = parameter.getString("defaultValue");
                        if (StringUtils.isBlank(key)) {
                            LogUtil.getLogger().warn("can't get parameter key: {}", parameter.toJSONString());
                        } else {
                            if (StringUtils.isBlank(value)) {
                                if (StringUtils.isNotBlank(defaultValue)) {
                                    value = defaultValue;
                                } else {
                                    LogUtil.getLogger().warn("can't get parameter value: {}", parameter.toJSONString());
                                    continue;
                                }
                            }
                            scriptContent = StringUtils.replace(scriptContent, "${{" + key + "}}", value);
                        }
                    }

                    if (StringUtils.isNotBlank(object.getString("ip"))) {
                        scriptContent = StringUtils.replace(scriptContent, "${{system_local_ip}}", object.getString("ip"));

                    }
                    middleware.setScript(CodingUtil.base64Encoding(scriptContent));
                    JSONObject tmp = (JSONObject) object.clone();
                    JSONObject scriptJson = (JSONObject) JSONObject.toJSON(middleware);
                    for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                        tmp.put(e.getKey(), e.getValue());
                    }
                    // timeoutSeconds is set from the middleware's own timeout after the bean's
                    // fields are merged, so it overrides any timeoutSeconds they carried.
                    tmp.put("timeoutSeconds", middleware.getTimeout());
                    Object[] methodParams = new Object[]{tmp.toString()};
                    pluginService.executePluginMethod(cp, "executeScript", methodParams);
                    if (middleware.getRestart()) {
                        pluginService.executePluginMethod(cp, "rebootResource", methodParams);
                    }

                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, middleware.getName(), true);
                } catch (Exception e) {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                    LogUtil.error("install midware, orderItemId: " + orderItem.getId(), e);
                    throw e;
                }
            }
        }

        // The after-init script is optional: when no script exists for the OS and version, the
        // step is skipped without a log entry.
        String operation = "自定义初始化操作";
        try {
            Script sfScript = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.INIT_OS_AFTER.name());
            if (sfScript != null) {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "开始: " + operation, "", true);
                sfScript.setScript(CodingUtil.base64Encoding(sfScript.getScript()));
                JSONObject tmp = (JSONObject) object.clone();
                JSONObject scriptJson = (JSONObject) JSONObject.toJSON(sfScript);
                for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                    tmp.put(e.getKey(), e.getValue());
                }
                Object[] methodparams = new Object[]{tmp.toString()};
                pluginService.executePluginMethod(cp, "executeScript", methodparams);
                orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "结束: " + operation, "", true);
            }
        } catch (Exception e) {
            orderService.saveOrderItemLog(orderItem.getId(), cloudServerId, "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error("init os, orderItemId: " + orderItem.getId(), e);
            throw e;
        }
    }

    /**
     * Asks the backup micro-service to create a job for the new server when addVeeam is true and
     * veeamTime is not no. veeamTime (day, week, month or now) becomes the last path segment of
     * the request and adds the schedule to the logged step name. A non-success result or any
     * exception is only logged on the item, so the machine still counts as created.
     */
    private void postCreateVeeamBackup(OrderItemWithBLOBs orderItem, JSONObject object, CloudServer cloudServer) {
        //创建VM之后，根据用户的选择，为当前机器制定备份策略
        String operation = "新建备份策略";
        if (object.get("addVeeam") != null && object.getBoolean("addVeeam") && !"no".equals(object.getString("veeamTime"))) {
            String veeamTime = object.getString("veeamTime");
            if ("day".equals(veeamTime)) {
                operation = operation + ":每天备份";
            } else if ("week".equals(veeamTime)) {
                operation = operation + ":每周备份";
            } else if ("month".equals(veeamTime)) {
                operation = operation + ":每月备份";
            } else if ("now".equals(veeamTime)) {
                operation = operation + ":立刻备份";
            }
            try {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServer.getId(), "开始: " + operation, "备份Job名称：vbj_" + cloudServer.getInstanceId(), true);
                ResultHolder resultHolders = microTimeService.postForResultHolder("bralelor-veeam", "/vmapi/saveBackup/" + veeamTime, cloudServer);
                if (resultHolders.isSuccess()) {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServer.getId(), "结束: " + operation, "备份Job名称：vbj_" + cloudServer.getInstanceId(), true);
                } else {
                    orderService.saveOrderItemLog(orderItem.getId(), cloudServer.getId(), "异常: " + operation, resultHolders.getMessage(), false);
                }
            } catch (Exception e) {
                orderService.saveOrderItemLog(orderItem.getId(), cloudServer.getId(), "异常: " + operation, ExceptionUtil.getExceptionMsg(e), false);
                e.printStackTrace();
            }
        }
    }

    void resetIpByMacAddress(Map<String, String> addressMap, JSONObject tmp, int vmIndex) {
        if (tmp != null && addressMap != null) {
            JSONArray netIds = tmp.getJSONArray("network");
            tmp.remove("ip");
            tmp.remove("mask");
            tmp.remove("gateway");
            tmp.remove("dns1");
            tmp.remove("dns2");
            String seperator = " ";
            if (netIds != null) {
                for (int i = 0; i < netIds.size(); i++) {
                    String id = netIds.getString(i);
                    String addr = addressMap.getOrDefault(id, "NONE");
                    tmp.compute("macAddress", (k, v) -> v == null ? addr : v + seperator + addr);
                    setIpValue(tmp, tmp.getJSONObject(id), vmIndex, true);
                }
            }
        }
    }

    void updateCloudServerIp(JSONObject object, CloudServer cloudServer) {
        HashSet<String> newIpArraySet = new HashSet<>();
        if (!StringUtils.isEmpty(object.getString("ip")) && !StringUtils.equals(object.getString("ip"), "dhcp")) {
            newIpArraySet.add(object.getString("ip"));
        }
        if (StringUtils.isNotBlank(cloudServer.getIpArray())) {
            try {
                JSONArray originalIpArray = JSONObject.parseArray(cloudServer.getIpArray());
                if (originalIpArray != null && originalIpArray.size() > 0) {
                    for (int i = 0; i < originalIpArray.size(); i++) {
                        newIpArraySet.add(originalIpArray.getString(i));
                    }
                }
            } catch (Exception e) {
                LogUtil.error("failed to parse IpArray", e);
            }
        }
        JSONArray newIpArray = new JSONArray();
        newIpArray.addAll(newIpArraySet);

        if (!StringUtils.isEmpty(cloudServer.getRemoteIp())) {
            cloudServer.setManagementIp(cloudServer.getRemoteIp());
        } else {
            if (newIpArray.size() == 1) {
                cloudServer.setManagementIp(newIpArray.getString(0));
            }
        }
        // The management port is always taken from the request's loginPort.
        cloudServer.setManagementPort(object.getInteger("loginPort"));

        cloudServer.setIpArray(newIpArray.toJSONString());
        cloudServerService.updateServer(cloudServer);
    }

    /**
     * Reserves one pool IP when ip is auto_from_ippool; any other value leaves object untouched.
     * The work runs under the ALLOCATE_IP_LOCK key, the same key the five-argument variant gets
     * from the enum name, with 60 minutes passed to the lock service. Candidates come from the
     * pools listed in ipPool, and getConnectableIp picks one. Its fields replace the placeholder,
     * and the record is marked used against cloudServerId and the item with resource type order.
     */
    void parseIp(JSONObject object, String orderItemId, String cloudServerId) throws Exception {
        if (!StringUtils.isEmpty(object.getString("ip")) && StringUtils.equals(object.getString("ip"), "auto_from_ippool")) {
            DistributedLock distributedLock = new DistributedLock();
            distributedLock.setKey("ALLOCATE_IP_LOCK");
            distributedLockService.run(distributedLock, () -> {
                JSONArray ipPoolArray = JSONObject.parseArray(object.getString("ipPool"));
                if (ipPoolArray == null) {
                    F2CException.throwException("未选择ip池");
                }

                List<String> ipPoolIds = new ArrayList<>();
                for (int i = 0; i < ipPoolArray.size(); i++) {
                    ipPoolIds.add(ipPoolArray.getString(i));
                }
                if (CollectionUtils.isEmpty(ipPoolIds))
                    F2CException.throwException("未选择ip池");

                List<VmIp> vmIpList = ipPoolService.getAvailableIp(ipPoolIds, orderItemId);
                if (CollectionUtils.isEmpty(vmIpList))
                    F2CException.throwException("IP池中没有可用的IP");

                VmIp ip = IpUtil.getConnectableIp(vmIpList);
                if (ip == null)
                    F2CException.throwException("检查到IP池:" + ipPoolIds + "中所有可用IP已被其他设备使用, ip地址如下:" + Arrays.toString(vmIpList.stream().map(VmIp::getIp).toArray()));

                JSONObject ipJson = (JSONObject) JSONObject.toJSON(ip);
                object.put("ip", ipJson.getString("ip"));
                object.put("mask", ipJson.getString("mask"));
                object.put("gateway", ipJson.getString("gateway"));
                StringBuilder stringBuilder = new StringBuilder();
                if (!StringUtils.isEmpty(ipJson.getString("dns1"))) {
                    object.put("dns1", ipJson.getString("dns1"));
                    stringBuilder.append(ipJson.getString("dns1"));
                }
                if (!StringUtils.isEmpty(ipJson.getString("dns2"))) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",").append(ipJson.getString("dns2"));
                    } else {
                        stringBuilder.append(ipJson.getString("dns2"));
                    }
                    object.put("dns2", ipJson.getString("dns2"));
                }
                if (stringBuilder.length() > 0) {
                    object.put("dns", stringBuilder.toString());
                }

                // 更新sfIp关联的resourceId
                VmIp tmpSfIp = new VmIp();
                tmpSfIp.setId(ip.getId());
                tmpSfIp.setStatus(ResourceConstants.IpStatus.used.toString());
                tmpSfIp.setResourceId(cloudServerId);
                tmpSfIp.setResourceType("order");
                tmpSfIp.setOrderItemId(orderItemId);
                ipPoolService.updateIpWithResource(tmpSfIp);
            }, 60L, TimeUnit.MINUTES);
        }
    }

    /**
     * Per-network variant for the ip modes auto_from_ippool, select_from_ippool and manual. Here
     * the addresses were already chosen into finalIpList, one per machine, and the entry at
     * multiResourceIndex is used. An entry with a pool record id is re-read from the first
     * selected resource pool and must match exactly one record; an entry without an id is used as
     * given. The chosen fields are written onto the network object, where setIpValue later
     * collects them.
     */
    void parseIp(JSONObject object, String orderItemId, String cloudServerId, int multiResourceIndex, JSONArray selectResourcePoolIds) throws Exception {
        if (!StringUtils.isEmpty(object.getString("ip")) && StringUtils.equalsAny(object.getString("ip"), "auto_from_ippool", "select_from_ippool", "manual")) {
            JSONArray finalIpList = object.getJSONArray("finalIpList");
            if (finalIpList == null || finalIpList.size() <= multiResourceIndex)
                F2CException.throwException("未查询到可配置的IP，请检查订单状态或联系系统管理员！可用IP如下：" + StringUtils.join(finalIpList, ","));
            if (selectResourcePoolIds == null || selectResourcePoolIds.size() == 0)
                F2CException.throwException("未选择资源池");

            VmIp allocatedIp = finalIpList.getObject(multiResourceIndex, VmIp.class);
            DistributedLock distributedLock = new DistributedLock();
            distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());
            distributedLockService.run(distributedLock, () -> {
                VmIp ip;
                if (StringUtils.isNotBlank(allocatedIp.getId())) {
                    List<VmIp> availableIps = ipPoolService.getAllocatedIp(selectResourcePoolIds.getString(0), new ArrayList<String>() {{
                        add(allocatedIp.getIp());
                    }});
                    if (availableIps.size() != 1) {
                        LogUtil.error(String.format("VMIP获取失败，resourcePoolId: %s; vmIp Object：%s;", selectResourcePoolIds.getString(0), JSONObject.toJSONString(allocatedIp)));
                        F2CException.throwException("检查到所选IP未关联当前资源池, ip地址如下:" + allocatedIp.getIp());
                    }
                    ip = availableIps.get(0);
                } else {
                    ip = allocatedIp;
                }
                JSONObject ipJson = (JSONObject) JSONObject.toJSON(ip);
                object.put("ip", ipJson.getString("ip"));
                object.put("mask", ipJson.getString("mask"));
                object.put("gateway", ipJson.getString("gateway"));
                StringBuilder stringBuilder = new StringBuilder();
                if (!StringUtils.isEmpty(ipJson.getString("dns1"))) {
                    object.put("dns1", ipJson.getString("dns1"));
                    stringBuilder.append(ipJson.getString("dns1"));
                }
                if (!StringUtils.isEmpty(ipJson.getString("dns2"))) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",").append(ipJson.getString("dns2"));
                    } else {
                        stringBuilder.append(ipJson.getString("dns2"));
                    }
                    object.put("dns2", ipJson.getString("dns2"));
                }
                if (stringBuilder.length() > 0) {
                    object.put("dns", stringBuilder.toString());
                }

                // 更新sfIp关联的resourceId
                VmIp tmpSfIp = new VmIp();
                tmpSfIp.setId(ip.getId());
                tmpSfIp.setStatus(ResourceConstants.IpStatus.used.toString());
                tmpSfIp.setResourceId(cloudServerId);
                tmpSfIp.setResourceType("order");
                tmpSfIp.setOrderItemId(orderItemId);
                ipPoolService.updateIpWithResource(tmpSfIp);
            }, 60L, TimeUnit.MINUTES);
        }
    }

    /**
     * Copies launch configuration entries, a JSON array of objects with name and value, onto
     * object as name to value, skipping null values; a blank string does nothing. A key-pair entry
     * also adds keyPairContent, keyPairId and keyPairName from the option whose valueField matches
     * the chosen value. The network entry's $children map, keyed by network id, has its arrays
     * turned into objects and is merged into object, which is how per-network objects are later
     * found by id.
     */
    void parseLaunchConfiguration(JSONObject object, String json) {
        if (StringUtils.isBlank(json)) return;
        JSONArray launchConfigurationObjectJsonArray = JSONObject.parseArray(json);
        for (int i = 0; i < launchConfigurationObjectJsonArray.size(); i++) {
            JSONObject jsonObject = launchConfigurationObjectJsonArray.getJSONObject(i);
            if (jsonObject.get("value") != null) {
                object.put(jsonObject.getString("name"), jsonObject.get("value"));
            }

            // 当用户选择密钥时，补充所选密钥的信息
            if (jsonObject.get("keyNameSetting") != null && jsonObject.getBoolean("keyNameSetting")) {
                JSONArray keypairOptionsList = jsonObject.getJSONArray("optionList");
                if (keypairOptionsList != null) {
                    for (int j = 0; j < keypairOptionsList.size(); j++) {
                        JSONObject keypairOption = keypairOptionsList.getJSONObject(j);
                        if (StringUtils.equals(jsonObject.getString("value"), keypairOption.getString(jsonObject.getString("valueField")))) {
                            object.put("keyPairContent", keypairOption.getString("keyPairContent"));
                            object.put("keyPairId", keypairOption.getString("keyPairId"));
                            object.put("keyPairName", jsonObject.getString("value"));
                        }
                    }
                }
            }

            if (StringUtils.equals(jsonObject.getString("name"), "network")) {
                JSONObject childMap = jsonObject.getJSONObject("$children");
                if (childMap != null) {
                    childMap.forEach((k, v) -> {
                        JSONArray items = childMap.getJSONArray(k);
                        if (items != null) {
                            childMap.put(k, pluginService.jsonArrToObject(items));
                        }
                    });
                    object.putAll(childMap);
                }
            }
        }
    }

    /**
     * For entries flagged expression, the value is a template that StringParseUtil.merge2String
     * merges with variables, and the result replaces object's value under that name. Variables are
     * built once, at the first expression, from object as it stands then, so a later expression
     * does not see values produced by earlier ones. Any failure is wrapped in a Failed to
     * parseExpression exception.
     */
    void parseExpression(JSONObject object, String json, OrderItemWithBLOBs sfOrderItem) throws Exception {
        if (object == null) {
            return;
        }

        try {
            Map<String, Object> variables = new HashMap<>();
            JSONArray launchConfigurationObjectJsonArray = JSONObject.parseArray(json);
            for (int i = 0; i < launchConfigurationObjectJsonArray.size(); i++) {
                JSONObject jsonObject = launchConfigurationObjectJsonArray.getJSONObject(i);
                if (jsonObject.getBoolean("expression") != null && jsonObject.getBoolean("expression")) {
                    if (variables.isEmpty()) {
                        variables = getVariables(sfOrderItem, object);
                    }
                    String expressionStr = jsonObject.getString("value");
                    String value = StringParseUtil.merge2String(expressionStr, variables);
                    object.put(jsonObject.getString("name"), value);
                }
            }
        } catch (Exception e) {
            throw new Exception("Failed to parseExpression", e);
        }
    }

    /**
     * Returns false for a null or empty list, so when a plugin reports no init methods every step
     * is done by script.
     */
    boolean isSupported(List<InitMethod> initMethodList, InitMethod initMethod) {
        return (CollectionUtils.isNotEmpty(initMethodList) && initMethodList.contains(initMethod));
    }

    /**
     * 公共的脚本替换变量
     */
    private Map<String, Object> getVariables(OrderItemWithBLOBs sfOrderItem, JSONObject object) {
        // Starts with an 8-character lowercase randomStr cut from a UUID, then adds the order
        // variables from OrderService, then every field of object, which overrides order variables
        // of the same name. A static ip is also exposed as ipAddress. removeSensitiveValue is
        // applied to the whole map before it is returned.
        Map<String, Object> result = new HashMap<>();
        result.put("randomStr", UUID.randomUUID().toString().substring(0, 8).toLowerCase());
        orderService.getOrderVariables(result, sfOrderItem);

        for (Map.Entry<String, Object> e : object.entrySet()) {
            result.put(e.getKey(), e.getValue());
        }
        if (!StringUtils.isEmpty(object.getString("ip")) && !StringUtils.equalsIgnoreCase(object.getString("ip"), "dhcp")) {
            result.put("ipAddress", object.getString("ip"));
        }
        return VmService.removeSensitiveValue(result);
    }

    /**
     * Builds notification parameters. ORDER_DESCRIPTION is always set; SERVERS holds the order's
     * servers for the order types listed below when at least one exists. Any other type, such as a
     * clone order, gets only the description.
     */
    Map<String, Object> getParameters(String orderId) {
        Map<String, Object> map = new HashMap<>();
        Order order = orderMapper.selectByPrimaryKey(orderId);

        map.put("ORDER_DESCRIPTION", order.getDescription());
        switch (order.getType()) {
            case "CREATE":
                List<VmCloudServerDTO> servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
                break;
            case "UPDATE":
                servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
                break;
            case "DELETE":
                servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
                break;
            case "DISK_UPDATE":
                servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
                break;
            case "SERVER_EXPIRE_UPDATE":
                servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
                break;
            case "DEPLOY_MIDDLEWARE":
                servers = cloudServerService.getServersByOrderId(orderId);
                if (CollectionUtils.isEmpty(servers)) {
                    break;
                }
                map.put("SERVERS", servers);
            default:
                break;
        }
        return map;
    }
}
