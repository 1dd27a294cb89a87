/*
 * Turns an order's unchecked order items into orchestration work and starts that work on an
 * external orchestrator. handleClusterOrder drains the items through a queue and sends each one to
 * a handler chosen by resource type and item type. Handlers return JSON task strings and record
 * every virtual machine they touch in a shared flowData map keyed by server id. Script items read
 * the task lists already produced for the items they depend on, so an item whose dependency is not
 * yet in the map is put back once and retried. The collected tasks are saved as work jobs, a BPMN
 * file is generated from them, and the orchestrator is asked over HTTP to deploy it.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.AesUtilForShell;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.CodingUtil;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.constants.InitMethod;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.OrchestrateTaskData;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.domain.Script;
import com.bralelor.vm.base.domain.VmResourceAllocate;
import com.bralelor.vm.base.mapper.OrderItemMapper;
import com.bralelor.vm.base.mapper.OrderItemResourceMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.common.constants.ScriptConstants;
import com.bralelor.vm.dto.MiddlewareDTO;
import com.bralelor.vm.dto.MiddlewareParameter;
import com.bralelor.vm.dto.OrderExtendDataDTO;
import com.bralelor.vm.dto.ScriptTaskDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.VmFlowDataDTO;
import com.bralelor.vm.dto.VmOperationTaskDTO;
import com.bralelor.vm.dto.VmTaskDTO;
import com.bralelor.vm.exception.DependenceNotReadyException;
import com.bralelor.vm.utils.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that keeps no per-order state in fields: every working map and queue lives in
 * the locals of handleClusterOrder and is passed down to the handlers.
 */
@Service

public class ClusterResourceService {
    @Resource
    private ProductService productService;
    @Resource
    private OrderService orderService;
    @Resource
    private PluginService pluginService;
    @Resource
    private OrderItemMapper orderItemMapper;
    @Resource
    private ResourceService resourceService;
    @Resource
    private CloudAccountService cloudAccountService;
    @Resource
    private ResourceAllocateService resourceAllocateService;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private OrchestratorService orchestratorService;
    @Resource
    private VmScriptService vmScriptService;
    @Resource
    private VmIpMapper vmIpMapper;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private MiddlewareService middlewareService;
    @Resource
    private Environment environment;
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private OrderItemResourceMapper orderItemResourceMapper;

    /**
     * Handles one order and reads only its items in UNCHECKED status. Any handler failure other
     * than a dependency wait ends the call with an exception before anything is saved or sent.
     */
    public void handleClusterOrder(Order order) throws Exception {
        String orderId = order.getId();
        OrderItemExample orderItemExample = new OrderItemExample();
        orderItemExample.createCriteria().andOrderIdEqualTo(orderId).andStatusEqualTo(OrderConstants.Status.UNCHECKED.name());
        List<OrderItemWithBLOBs> orderItemWithBLOBs = orderItemMapper.selectByExampleWithBLOBs(orderItemExample);
        OrderExtendDataDTO orderExtendData = JSON.parseObject(order.getExtendData(), OrderExtendDataDTO.class);

        // Keyed by order item id, in the order items were finished. This can differ from database
        // order when an item is deferred. Script handlers look up their dependencies here.
        Map<String, List<OrchestrateTaskData>> orderItemId_data = new LinkedHashMap<>();
        // Shared by all handlers and maps server id to the selected-VM node data that becomes
        // processData. The first entry for an id is the one kept.
        Map<String, VmFlowDataDTO> flowData = new HashMap<>();
        LinkedBlockingQueue<OrderItemWithBLOBs> queue = new LinkedBlockingQueue<>();
        queue.addAll(orderItemWithBLOBs);
        // Ids of items that have already been deferred once.
        Set<String> cyclic = new HashSet<>();
        // The queue only grows inside this loop, so the loop ends once every item is done or one
        // of them fails.
        for (; ; ) {
            OrderItemWithBLOBs orderItem = queue.poll();
            if (orderItem == null) {
                //补充加入 集群 中的机器
                if (orderExtendData != null && StringUtils.isNotBlank(orderExtendData.getClusterId())) {
                    // Servers already registered by a handler keep their entry. Cluster members
                    // are added only if missing, with the same "vm_select"/"appRole" labels that
                    // the id-based helper uses.
                    cloudServerService.getServerIdsByClusterId(orderExtendData.getClusterId()).forEach(cloudServer -> {
                        if (!flowData.containsKey(cloudServer.getId())) {
                            flowData.put(cloudServer.getId(), new VmFlowDataDTO("vm_select", "appRole", getServerWithCredential(cloudServer)));
                        }
                    });
                }
                // Reached only after the queue is empty, so cluster members are added after all
                // handlers have run and never replace their entries.
                break;
            }
            List<OrchestrateTaskData> data = new ArrayList<>();
            try {
                List<String> strData = null;
                // Resource type picks the handler, and "vm" items branch again on item type. An
                // unknown resource type aborts the whole order.
                switch (orderItem.getResourceType()) {
                    case "vm":
                        switch (orderItem.getOrderItemType()) {
                            case "vm_update":
                                data.add(new OrchestrateTaskData(handleUpdateVmOrderItem(orderItem, flowData), orderItem));
                                break;
                            case "vm_start":
                                strData = handleVmStartOrderItem(orderItem, flowData);
                                break;
                            case "vm_stop":
                                strData = handleVmStopOrderItem(orderItem, flowData);
                                break;
                            default:
                                try {
                                    // A creation item expands into one task per unit of count. For
                                    // example, count 3 gives indexes 0, 1 and 2, and each index is
                                    // merged by resourceService.mergeDetails on its own copy so
                                    // per-index changes do not reach the shared item or each
                                    // other. A count of 0 gives no tasks.
                                    for (int i = 0; i < orderItem.getCount(); i++) {
                                        OrderItemWithBLOBs tmpSfOrderItem = resourceService.mergeDetails(order, (OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), i);
                                        data.add(new OrchestrateTaskData(handleVmOrderItem(tmpSfOrderItem, order, i), tmpSfOrderItem));
                                    }
                                } catch (Exception e) {
                                    // Every exception, including DependenceNotReadyException, is
                                    // wrapped here as a RuntimeException, so creation items are
                                    // never deferred.
                                    throw new RuntimeException("处理虚拟机任务时异常", e);
                                }
                        }
                        break;
                    case "script":
                        switch (orderItem.getOrderItemType()) {
                            case "ops_script":
                                // Script and disk handlers receive a copy of the item, so their
                                // changes stay local. The update and start/stop handlers receive
                                // the item itself.
                                strData = handleOpsScriptOrderItem(BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), flowData);
                                break;
                            default:
                                strData = handleScriptOrderItem(BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), orderItemId_data);
                                break;
                        }
                        break;
                    case "disk":
                        data.add(new OrchestrateTaskData(handleUpdateDiskOrderItem(BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem), flowData), orderItem));
                        break;
                    default:
                        throw new RuntimeException("无法处理的订单类型：" + orderItem.getResourceType());
                }
                // String-returning handlers give a list of task JSON strings, and each string
                // becomes its own task paired with the original item. A null list means the
                // handler already filled data.
                if (strData != null) {
                    for (int i = 0; i < strData.size(); i++) {
                        data.add(new OrchestrateTaskData(strData.get(i), orderItem));
                    }
                }
                // Recorded only on success, so a deferred item has no entry and scripts that
                // depend on it keep waiting.
                orderItemId_data.put(orderItem.getId(), data);
            } catch (DependenceNotReadyException e) {
                // The item goes to the back of the queue and is tried again after the others.
                // Example: with queue [S, V], where script S depends on creation item V, S is
                // deferred to give [V, S]; V records its tasks, then S finds them. A second
                // deferral of the same item throws, so a chain such as S1 waiting on S2 waiting on
                // V, queued in that order, ends the order.
                queue.add(orderItem);
                if (!cyclic.contains(orderItem.getId())) {
                    cyclic.add(orderItem.getId());
                } else {
                    throw new RuntimeException("处理依赖关系时出错，orderItemId：" + orderItem.getId());
                }
            }

        }
        // A fresh id per call; the same id goes to saveWorkJobs and generateAndSaveBpmnFile and is
        // sent with the deploy request.
        String bpmnProcessId = "process_work" + UUIDUtil.newUUID();
        orchestratorService.saveWorkJobs(orderId, orderItemId_data, bpmnProcessId);
        String processName = "process_cluster_product";
        String bpmnStr = orchestratorService.generateAndSaveBpmnFile(orderId, bpmnProcessId, processName);
        LogUtil.info("bpmnStr:" + bpmnStr);
        // 请求编排器执行
        String url = environment.getProperty("orchestrateWorkExecute") + "deployBpmn/";
        Map<String, String> params = new HashMap<>();
        params.put("bpmnStr", bpmnStr);
        params.put("bmpnProcessId", bpmnProcessId);
        // processData lists the properties of every selected VM. flowData is a HashMap, so the
        // list order is not the order in which servers were added.
        params.put("processData", JSONArray.toJSONString(flowData.values().stream().map(VmFlowDataDTO::getProperties).collect(Collectors.toList())));
        String retData = HttpClient.sendPost(url, JSONObject.toJSONString(params), null);
        LogUtil.info(String.format("执行编排任务 orderId: %s ; retData: %s", orderId, retData));
        JSONObject jsonObject = JSONObject.parseObject(retData);
        // The call fails unless the reply parses and its success field is Boolean true. An
        // unparseable or empty reply throws with the message "null".
        if (jsonObject == null || !jsonObject.get("success").equals(true)) {
            throw new Exception(String.valueOf(jsonObject));
        }
        // The reply's data.id is stored for the order as its process model id.
        JSONObject data = jsonObject.getJSONObject("data");
        String processModelId = data.getString("id");
        orchestratorService.setProcessModelId(orderId, processModelId);

    }

    /**
     * Builds script tasks that run on machines produced by earlier items. Each dependency id must
     * already map to a non-empty task list, otherwise DependenceNotReadyException makes
     * handleClusterOrder retry later. One task is emitted per dependency task, or only the first
     * under policy "auto_select_one". A dependency with three creation tasks gives three script
     * tasks with index 0 to 2, each carrying the pluginName and encryptedCredential of the
     * matching creation task. An item without dependencies gives an empty list.
     */
    private List<String> handleScriptOrderItem(OrderItemWithBLOBs orderItemWithBLOBs, Map<String, List<OrchestrateTaskData>> orderItemId_data) {
        ScriptTaskDTO scriptDetails = JSONObject.parseObject(orderItemWithBLOBs.getDetails(), ScriptTaskDTO.class);
        String executePolicy = scriptDetails.getExecutePolicy();
        List<String> result = new ArrayList<>();
        JSONObject customData = JSONObject.parseObject(orderItemWithBLOBs.getCustomData());
        JSONArray dependencies = customData.getJSONArray("dependencies");
        if (CollectionUtils.isNotEmpty(dependencies)) {
            dependencies.toJavaList(String.class).forEach(orderItemId -> {
                List<OrchestrateTaskData> data = orderItemId_data.get(orderItemId);
                if (data == null || data.size() == 0) {
                    throw new DependenceNotReadyException();
                }
                // The dependency's role is read from the roleName of its first task. A mismatch
                // with the script's role is only logged and does not stop the task.
                String dependRoleName = JSONObject.parseObject(data.get(0).getData()).getString("roleName");
                if (!scriptDetails.getRoleName().equals(dependRoleName)) {
                    LogUtil.error("------Not Equals RoleName: " + dependRoleName);
                }
                int num = data.size();
                if ("auto_select_one".equals(executePolicy)) {
                    num = 1;
                }
                for (int i = 0; i < num; i++) {
                    // Details are parsed again for each task, so index, middleware and credential
                    // changes do not carry over between tasks.
                    ScriptTaskDTO details = JSONObject.parseObject(orderItemWithBLOBs.getDetails(), ScriptTaskDTO.class);
                    details.setIndex(i);
                    fixMiddlewareScript(details, orderItemWithBLOBs);
                    JSONObject dependencyData = JSONObject.parseObject(data.get(i).getData());
                    details.setPluginName(dependencyData.getString("pluginName"));
                    details.setEncryptedCredential(dependencyData.getString("encryptedCredential"));
                    // taskOptions is removed from the task info before it is attached, so every
                    // task carries the task info without it.
                    JSONObject taskInfo = customData.getJSONObject("taskInfo");
                    taskInfo.remove("taskOptions");
                    details.setTaskInfo(taskInfo);
                    result.add(JSONObject.toJSONString(details));
                }
            });
        }
        return result;
    }

    /**
     * Builds one script task per available server chosen by id. Each task carries that server's
     * login data plus its cloud account's plugin and encrypted credential, and each server is
     * registered in flowData. With "auto_select_one" only the first server returned by
     * getAvailableServers gets a task. A missing or empty id list gives no tasks, while ids that
     * resolve to no server abort the order.
     */
    private List<String> handleOpsScriptOrderItem(OrderItemWithBLOBs orderItemWithBLOBs, Map<String, VmFlowDataDTO> flowData) {
        ScriptTaskDTO scriptDetails = JSONObject.parseObject(orderItemWithBLOBs.getDetails(), ScriptTaskDTO.class);
        String executePolicy = scriptDetails.getExecutePolicy();
        List<String> result = new ArrayList<>();

        List<String> serverIds = scriptDetails.getServerIds();
        if (serverIds == null || serverIds.size() == 0) {
            return Collections.EMPTY_LIST;
        }
        List<VmCloudServerDTO> servers = cloudServerService.getAvailableServers(serverIds);
        if (servers.size() == 0) {
            throw new RuntimeException("无法获取所选虚拟机，请联系系统管理员！");
        }
        for (VmCloudServerDTO server : servers) {
            JSONObject serverJson = getServerWithCredential(server);
            ScriptTaskDTO details = JSONObject.parseObject(orderItemWithBLOBs.getDetails(), ScriptTaskDTO.class);
            fixMiddlewareScript(details, orderItemWithBLOBs);
            // Servers may belong to different accounts, so the account is looked up per server,
            // and a missing one aborts with its id.
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(server.getAccountId());
            if (cloudAccount == null) {
                throw new RuntimeException("无法找到云账号, id:" + server.getAccountId());
            }
            // The credential is turned into UTF-8 bytes and back before encryption, so the text
            // passed to encrypt is the credential text itself.
            String encryptedCredential = AesUtilForShell.encrypt(new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            details.setPluginName(cloudAccount.getPluginName());
            details.setEncryptedCredential(encryptedCredential);
            details.setServerWithCredentials(serverJson);
            result.add(JSONObject.toJSONString(details));
            // Registered only after the task is built, so a failure for this server leaves
            // flowData without it.
            pushSelectVmToFlowData(flowData, serverJson);
            if ("auto_select_one".equals(executePolicy)) {
                break;
            }
        }
        return result;
    }


    /**
     * Builds one "cloudVmUpdate" task for the server linked to this item through
     * OrderItemResource, using only the first link. The updatedText from the details is applied to
     * the resource object by parseLaunchConfiguration. The task carries the encrypted account
     * credential and the full server record.
     */
    private String handleUpdateVmOrderItem(OrderItemWithBLOBs orderItem, Map<String, VmFlowDataDTO> flowData) throws Exception {
        LogUtil.getLogger().info("createResource for orderItem: {}", JSONObject.toJSONString(orderItem));
        String orderItemId = orderItem.getId();
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(orderItemResources)) {
            throw new Exception("相关资源不存在");
        }
        String resourceId = orderItemResources.get(0).getResourceId();
        try {
            // The server is registered in flowData first, which also fails early if the server is
            // no longer available.
            pushSelectVmToFlowData(flowData, resourceId);
            JSONObject details = JSONObject.parseObject(orderItem.getDetails());
            CloudServer serverInfo = cloudServerService.get(resourceId);
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(serverInfo.getAccountId());
            if (cloudAccount == null) {
                throw new Exception("无法找到云账号");
            }
            String encryptedCredential = AesUtilForShell.encrypt(new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));

            String instanceId;
            // Hyper-V plugin servers, and servers with no uuid, are addressed by instanceId; all
            // others by instanceUuid. Example: a non-Hyper-V server with uuid "u-1" and instanceId
            // "i-1" is addressed as "u-1".
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())
                    || serverInfo.getInstanceUuid() == null || "".equals(serverInfo.getInstanceUuid())) {
                instanceId = serverInfo.getInstanceId();
            } else {
                instanceId = serverInfo.getInstanceUuid();
            }
            JSONObject object = new JSONObject();
            object.put("resourceType", orderItem.getResourceType());
            object.put("credential", encryptedCredential);
            object.put("instanceId", instanceId);
            // instanceId and resourceId share one value, as do region and regionId.
            object.put("resourceId", instanceId);
            object.put("region", serverInfo.getRegion());
            object.put("regionId", serverInfo.getRegion());
            resourceService.parseLaunchConfiguration(object, details.getString("updatedText"));
            object.put("host", serverInfo.getHost());

            JSONObject allocateParams = new JSONObject();
            allocateParams.put("executeType", "cloudVmUpdate");
            allocateParams.put("allocateResource", object);
            allocateParams.put("credential", encryptedCredential);
            allocateParams.put("pluginName", cloudAccount.getPluginName());
            allocateParams.put("cloudServerId", resourceId);
            allocateParams.put("accountId", cloudAccount.getId());
            allocateParams.put("orderId", orderItem.getId());
            allocateParams.put("orderItemId", orderItem.getId());
            allocateParams.put("instanceName", serverInfo.getInstanceName());
            allocateParams.put("serverInfo", serverInfo);
            return allocateParams.toJSONString();
        } catch (Exception e) {
            LogUtil.error("updateResource, orderItemId: " + orderItemId, e);
            throw e;
        }
    }

    /**
     * Builds one "cloudVmDiskUpdate" task for the server linked to this item. It lists the disks
     * from updatedText and the total disk size before and after the change, with only the first
     * OrderItemResource link used.
     */
    private String handleUpdateDiskOrderItem(OrderItemWithBLOBs orderItem, Map<String, VmFlowDataDTO> flowData) throws Exception {
        LogUtil.getLogger().info("updateVirtualMachineDisk for orderItem: {}", JSONObject.toJSONString(orderItem));
        String orderItemId = orderItem.getId();

        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(orderItemResources)) {
            throw new Exception("相关资源不存在");
        }
        String resourceId = orderItemResources.get(0).getResourceId();
        try {
            pushSelectVmToFlowData(flowData, resourceId);
            CloudServer serverInfo = cloudServerService.get(resourceId);
            if (serverInfo == null) {
                throw new Exception("相关资源不存在");
            }
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(serverInfo.getAccountId());
            if (cloudAccount == null) {
                throw new Exception("无法找到云账号");
            }
            String encryptedCredential = AesUtilForShell.encrypt(new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));

            String instanceId = "";
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())
                    || serverInfo.getInstanceUuid() == null || "".equals(serverInfo.getInstanceUuid())) {
                instanceId = serverInfo.getInstanceId();
            } else {
                instanceId = serverInfo.getInstanceUuid();
            }
            JSONObject object = new JSONObject();
            object.put("credential", encryptedCredential);
            object.put("resourceType", "disk");
            object.put("instanceId", instanceId);
            object.put("resourceId", instanceId);
            // For Hyper-V the server's host goes under region and regionId; other plugins use the
            // server's region.
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                object.put("region", serverInfo.getHost());
                object.put("regionId", serverInfo.getHost());
            } else {
                object.put("region", serverInfo.getRegion());
                object.put("regionId", serverInfo.getRegion());
            }

            List<JSONObject> updatedTextObject = JSONObject.parseArray(JSONObject.parseObject(orderItem.getDetails()).getString("updatedText"), JSONObject.class);

            // Each disk adds size to the before total. It adds newSize to the after total, or size
            // again when newSize is 0, meaning the disk is unchanged. Example: disks of size 40
            // (newSize 0) and 100 (newSize 200) give beforeChange 140 and afterChange 240. Every
            // disk needs both fields, since a null Integer cannot be unboxed here.
            Integer beforeChangeSum = 0;
            Integer afterChangeSum = 0;
            for (JSONObject disk : updatedTextObject) {
                Integer newSize = disk.getInteger("newSize");
                Integer size = disk.getInteger("size");
                beforeChangeSum = beforeChangeSum + size;
                if (newSize == 0) {
                    afterChangeSum = afterChangeSum + size;
                } else {
                    afterChangeSum = afterChangeSum + newSize;
                }
            }
            // The totals are taken before parseDiskConfiguration runs, so they reflect the raw
            // updatedText values.
            resourceService.parseDiskConfiguration(updatedTextObject);
            object.put("disks", updatedTextObject);


            // A blank id stops the item with an exception, which the catch below logs and
            // rethrows.
            if (StringUtils.isBlank(instanceId)) {
                throw new Exception("未能获取资源Id");
            }
            JSONObject resultParams = new JSONObject();
            resultParams.put("executeType", "cloudVmDiskUpdate");
            resultParams.put("credential", encryptedCredential);
            resultParams.put("editDisk", object);
            resultParams.put("cloudServerId", resourceId);
            resultParams.put("accountId", cloudAccount.getId());
            resultParams.put("orderId", orderItem.getId());
            resultParams.put("orderItemId", orderItem.getId());
            resultParams.put("instanceName", serverInfo.getInstanceName());
            resultParams.put("pluginName", cloudAccount.getPluginName());
            resultParams.put("serverInfo", serverInfo);
            resultParams.put("beforeChange", beforeChangeSum);
            resultParams.put("afterChange", afterChangeSum);
            return resultParams.toJSONString();
        } catch (
                Exception e) {
            LogUtil.error("updateVirtualMachineDisk, orderItemId: " + orderItemId, e);
            throw e;
        }

    }

    /**
     * Builds one "cloudVmStart" task per server id in the details. Each task holds a
     * StartInstanceRequest addressed by instance uuid and the encrypted account credential, and
     * each server is registered in flowData. Any failure is logged and rethrown, which aborts the
     * order.
     */
    private List<String> handleVmStartOrderItem(OrderItemWithBLOBs orderItem, Map<String, VmFlowDataDTO> flowData) {
        try {
            VmOperationTaskDTO taskInfo = JSONObject.parseObject(orderItem.getDetails(), VmOperationTaskDTO.class);
            List<String> result = new ArrayList<>();
            for (String serverId : taskInfo.getServerIds()) {
                pushSelectVmToFlowData(flowData, serverId);

                CloudServer cloudServer = cloudServerService.get(serverId);
                CloudAccount cloudAccount = cloudAccountService.selectAccountById(cloudServer.getAccountId());

                StartInstanceRequest request = new StartInstanceRequest();
                request.setInstanceId(cloudServer.getInstanceUuid());
                request.setCredential(AesUtilForShell.encrypt(cloudAccount.getCredential()));
                // Hyper-V requests use the host as region and the instance name as project; other
                // plugins use the server's region.
                if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                    request.setRegionId(cloudServer.getHost());
                    request.setProjectId(cloudServer.getInstanceName());
                } else {
                    request.setRegionId(cloudServer.getRegion());
                }
                JSONObject param = new JSONObject();
                param.put("startRequest", request);
                param.put("serverInfo", cloudServer);
                param.put("executeType", "cloudVmStart");
                param.put("pluginName", cloudAccount.getPluginName());
                result.add(param.toJSONString());
            }
            return result;
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Follows the same steps as the start handler but produces "cloudVmStop" tasks carrying a
     * StopInstanceRequest under stopRequest.
     */
    private List<String> handleVmStopOrderItem(OrderItemWithBLOBs orderItem, Map<String, VmFlowDataDTO> flowData) {
        try {
            VmOperationTaskDTO taskInfo = JSONObject.parseObject(orderItem.getDetails(), VmOperationTaskDTO.class);
            List<String> result = new ArrayList<>();
            for (String serverId : taskInfo.getServerIds()) {
                pushSelectVmToFlowData(flowData, serverId);
                CloudServer cloudServer = cloudServerService.get(serverId);
                CloudAccount cloudAccount = cloudAccountService.selectAccountById(cloudServer.getAccountId());
                StopInstanceRequest request = new StopInstanceRequest();
                request.setInstanceId(cloudServer.getInstanceUuid());
                request.setCredential(AesUtilForShell.encrypt(cloudAccount.getCredential()));
                if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                    request.setRegionId(cloudServer.getHost());
                    request.setProjectId(cloudServer.getInstanceName());
                } else {
                    request.setRegionId(cloudServer.getRegion());
                }
                JSONObject param = new JSONObject();
                param.put("stopRequest", request);
                param.put("serverInfo", cloudServer);
                param.put("executeType", "cloudVmStop");
                param.put("pluginName", cloudAccount.getPluginName());
                result.add(param.toJSONString());
            }
            return result;
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }


    /**
     * Merges a server and its first credential into one JSON object for script tasks and flow
     * data; a server without credentials aborts the order, naming its id and name. Credential
     * fields overwrite server fields of the same name. ip becomes the ipArray entries joined by
     * spaces, so entries a and b give "a b". managementPort and username are copied to loginPort
     * and loginUser, and resourceId is the instance id.
     */
    private JSONObject getServerWithCredential(VmCloudServerDTO server) {
        List<CloudServerCredential> credentials = cloudServerService.getCloudServerCredentials(server.getId());
        if (credentials.size() == 0) {
            throw new RuntimeException(String.format("无法获取虚拟机的管理信息，请检查！虚拟机ID：%s， 虚拟机名：%s", server.getId(), server.getInstanceName()));
        }
        JSONObject serverJson = (JSONObject) JSONObject.toJSON(server);
        serverJson.putAll((JSONObject) JSONObject.toJSON(credentials.get(0)));
        serverJson.put("ip", StringUtils.join(JSONArray.parseArray(server.getIpArray()), " "));
        serverJson.put("loginPort", serverJson.getString("managementPort"));
        serverJson.put("loginUser", serverJson.getString("username"));
        // The plain password from the credential is dropped. The encrypted copy goes under both
        // login keys.
        String passwd = AesUtilForShell.encrypt(serverJson.getString("password"));
        serverJson.remove("password");
        serverJson.put("imageLoginPassword", passwd);
        serverJson.put("loginPassword", passwd);
        serverJson.put("resourceId", server.getInstanceId());
        return serverJson;
    }

    /**
     * Fills the task's selected middleware from the stored middleware record named by
     * middlewareId. The stored script has each "${{key}}" placeholder replaced and is then base64
     * encoded. Timeout, restart flag, name, OS, OS version, program path and script type are
     * copied from the record, and the DTO is changed in place.
     */
    private void fixMiddlewareScript(ScriptTaskDTO scriptTaskDTO, OrderItemWithBLOBs orderItemWithBLOBs) {
        try {
            MiddlewareDTO middlewareDTO = scriptTaskDTO.getSelectMiddleware();
            String midWareId = scriptTaskDTO.getMiddlewareId();
            Middleware middleware = middlewareService.getMiddlewareById(midWareId);
            String scriptContent = middleware.getScript();
            List<MiddlewareParameter> parameterList = middlewareDTO.getParameters();
            for (int j = 0; j < parameterList.size(); j++) {
                MiddlewareParameter parameter = parameterList.get(j);
                String key = parameter.getKey();
                String value = parameter.getValue();
                String defaultValue = parameter.getDefaultValue();
                // A parameter with a blank key is skipped with a warning.
                if (StringUtils.isBlank(key)) {
                    LogUtil.getLogger().warn("can't get parameter key: {}", JSONObject.toJSONString(parameter));
                    continue;
                }
                // A blank value falls back to the default value. When both are blank the parameter
                // is skipped and its placeholder stays in the script. Example: key "port", value
                // "" and default "8080" turn "${{port}}" into "8080".
                if (StringUtils.isBlank(value)) {
                    if (StringUtils.isNotBlank(defaultValue)) {
                        value = defaultValue;
                    } else {
                        LogUtil.getLogger().warn("can't get parameter value: {}", JSONObject.toJSONString(parameter));
                        continue;
                    }
                }
                scriptContent = StringUtils.replace(scriptContent, "${{" + key + "}}", value);
            }
            middlewareDTO.setScript(CodingUtil.base64Encoding(scriptContent));
            middlewareDTO.setTimeout(middleware.getTimeout());
            middlewareDTO.setRestart(middleware.getRestart());
            middlewareDTO.setName(middleware.getName());
            middlewareDTO.setOsVersion(middleware.getOsVersion());
            middlewareDTO.setOs(middleware.getOs());
            middlewareDTO.setProgramPath(middleware.getProgramPath());
            middlewareDTO.setScriptType(middleware.getScriptType());
        } catch (Exception e) {
            LogUtil.error("install midware, orderItemId: " + orderItemWithBLOBs.getId(), e);
            throw e;
        }
    }


    /**
     * Builds one "cloudVmCreate" task for the unit of a creation item given by multiResourceIndex.
     * It reserves the future cloud server id, checks quota for one unit, and resolves the product
     * and account. It then expands the launch configuration, picks per-index IPs, host names, VM
     * names and placement, encrypts passwords and adds the post-create steps. The JSON includes
     * roleName and encryptedCredential, which handleScriptOrderItem reads from it later.
     */
    private String handleVmOrderItem(OrderItemWithBLOBs orderItem, Order order, int multiResourceIndex) throws Exception {
        LogUtil.getLogger().info("generate data for orderItem: {}", JSONObject.toJSONString(orderItem));
        // A random id is reserved now so the IPs parsed below are tied to the server before it
        // exists. The catch block also uses this id to release them.
        String cloudServerId = UUID.randomUUID().toString();
        // Filled by postCreateVirtualMachine with "ip" set to true once the static-IP step has
        // finished; the catch block reads it.
        Map<String, Boolean> result = new HashMap<>();
        String orderItemId = orderItem.getId();
        try {
            JSONObject customData = JSONObject.parseObject(orderItem.getCustomData());
            VmTaskDTO taskInfo = (VmTaskDTO) customData.getObject("taskInfo", VmTaskDTO.class);

            OrderItemWithBLOBs tmpSfOrderItemWithBLOBs = BeanUtils.copyBean(new OrderItemWithBLOBs(), orderItem);
            // The quota check sees a copy with count 1, since this call builds a single unit.
            tmpSfOrderItemWithBLOBs.setCount(1);
            orderService.validateQuota(order, tmpSfOrderItemWithBLOBs);
            ProductWithBLOBs product = productService.getProductById(orderItem.getProductId());
            if (product == null) {
                throw new Exception("无法找到产品:" + orderItem.getProductId());
            }
            String accountId = pluginService.getValueByNameFromLaunchConfiguration(orderItem.getDetails(), "accountId", String.class);
            CloudAccount cloudAccount = cloudAccountService.selectAccountById(accountId);
            if (cloudAccount == null) {
                throw new Exception("无法找到云账号, id:" + accountId);
            }
            String encryptedCredential = AesUtilForShell.encrypt(new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            JSONObject object = new JSONObject();
            object.put("_pluginName", cloudAccount.getPluginName());
            object.put("credential", encryptedCredential);
            object.put("resourceType", ProductConstants.ResourceType.vm.toString());
            resourceService.parseLaunchConfiguration(object, orderItem.getDetails());
            // On vSphere, network ids sit under "network" and each has its own child object, so
            // IPs are parsed per network for this index and written back after the top-level ip is
            // removed. Other platforms parse one IP on the whole object.
            if (PluginConstants.PLATFORM.VSPHERE.getName().equals(product.getPlatform())) {
                JSONArray selectResourcePoolIds = object.getJSONArray("userSelectResourcePoolIds");
                JSONArray netIds = object.getJSONArray("network");
                object.remove("ip");
                if (netIds != null) {
                    for (Object id : netIds) {
                        JSONObject childObj = object.getJSONObject(String.valueOf(id));
                        resourceService.parseIp(childObj, orderItemId, cloudServerId, multiResourceIndex, selectResourcePoolIds);
                        resourceService.setIpValue(object, childObj, multiResourceIndex, false);
                    }
                }
            } else {
                resourceService.parseIp(object, orderItemId, cloudServerId);
            }
            resourceService.parseExpression(object, orderItem.getDetails(), orderItem);
            // With count above 1, a comma list of host names is split and the entry at this index
            // is used; with too few entries the last one is reused. Example: "a,b" at index 2
            // gives "b".
            if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString("hostname"))) {
                String hostnames = object.getString("hostname");
                String[] hostNames = hostnames.split(",");
                if (hostNames != null && hostNames.length > multiResourceIndex) {
                    object.put("hostname", hostNames[multiResourceIndex]);
                } else {
                    LogUtil.info(String.format("orderItemId:%s, resourceId: %s, %s %s, success: %s", orderItem.getId(), cloudServerId, "警告: ", "未获取到足够的HostName，将使用：" + hostNames[hostNames.length - 1], false));
                    object.put("hostname", hostNames[hostNames.length - 1]);
                }
            }
            // VM names follow the same rule, except that a reused last name gets the index
            // appended: "web" at index 2 becomes "web2".
            if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString("vmName"))) {
                String instanceNames = object.getString("vmName");
                String[] vmNames = instanceNames.split(",");
                if (vmNames != null && vmNames.length > multiResourceIndex) {
                    object.put("vmName", vmNames[multiResourceIndex]);
                } else {
                    LogUtil.info(String.format("orderItemId:%s, resourceId: %s, %s %s, success: %s", orderItem.getId(), cloudServerId, "警告: ", "未获取到足够的机器名，将使用：" + (vmNames[vmNames.length - 1] + multiResourceIndex), false));
                    object.put("vmName", vmNames[vmNames.length - 1] + multiResourceIndex);
                }
            }
            // Placement comes from the resource allocation records: the record at this index, or
            // the last record when there are fewer. Each record gives one host and one datastore.
            List<VmResourceAllocate> allocates = resourceAllocateService.getByOrderItem(orderItem.getId(), orderItem.getOrderId());
            if (allocates.size() > 0) {
                VmResourceAllocate tmp;
                if (allocates.size() <= multiResourceIndex) {
                    tmp = allocates.get(allocates.size() - 1);
                } else {
                    tmp = allocates.get(multiResourceIndex);
                }
                object.put("hosts", new JSONArray() {{
                    add(tmp.getHost());
                }});
                object.put("datastoreNames", new JSONArray() {{
                    add(tmp.getDatastore());
                }});
            }
            // Hyper-V names come from vmDes instead and replace the names chosen above. When count
            // is above 1 they are numbered from 1, so index 2 gives "desc-3".
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                if (orderItem.getCount() > 1 && StringUtils.isNotBlank(object.getString("vmDes"))) {
                    object.put("vmName", object.getString("vmDes") + "-" + (multiResourceIndex + 1));
                } else {
                    object.put("vmName", object.getString("vmDes"));
                }
            }
            object.put("deployPolicy", object.getString("deploy_policy"));
            object.put("index", multiResourceIndex);

            JSONObject createParams = new JSONObject();
            // Passwords are encrypted here, before postCreateVirtualMachine clones the object, so
            // every post-create step carries the encrypted form.
            if (object.containsKey("loginPassword")) {
                object.put("loginPassword", AesUtilForShell.encrypt(object.getString("loginPassword")));
            }
            if (object.containsKey("imageLoginPassword")) {
                object.put("imageLoginPassword", AesUtilForShell.encrypt(object.getString("imageLoginPassword")));
            }
            createParams.put("createResource", object.clone());
            createParams.put("pluginName", cloudAccount.getPluginName());
            // 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours.
            createParams.put("executeTimeOut", 3 * 60 * 60 * 1000);
            createParams.put("encryptedCredential", encryptedCredential);
            createParams.put("cloudServerId", cloudServerId);
            createParams.put("accountId", accountId);
            createParams.put("orderId", order.getId());
            createParams.put("orderItemId", orderItem.getId());
            createParams.put("roleName", taskInfo.getRoleName());

            ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            // Post-create step entries are merged into the top level of the task, each under its
            // own key.
            createParams.putAll(postCreateVirtualMachine(orderItem, cloudServerId, product, object, cp, cloudServerId, result, multiResourceIndex));
            createParams.put("executeType", "cloudVmCreate");
            createParams.put("taskInfo", JSONObject.parseObject(orderItem.getCustomData()).get("taskInfo"));
            return createParams.toJSONString();
        } catch (Exception e) {
            // On failure the reserved IP is released unless "ip" was set. The exception is then
            // logged and rethrown.
            if (!(Boolean) Optional.ofNullable(result.get("ip")).orElse(false)) {
                ipPoolService.revocateServerIp(cloudServerId);
            }
            LogUtil.error("createResource, orderItemId: " + orderItemId, ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Adds, under separate keys, the in-guest steps the plugin does not report as supported:
     * allocate IP, set password, set host name and, on Windows, domain join. For each step whose
     * value is set and whose init method is missing, it looks up the script for the product's OS
     * and version, base64 encodes it and merges its fields over a clone of the resource object. A
     * missing script for a needed step throws. An INIT_OS_AFTER script, when one exists, is added
     * as executeScript.
     */
    private JSONObject postCreateVirtualMachine(OrderItemWithBLOBs orderItem, String resourceId, ProductWithBLOBs product, JSONObject object, ICloudProvider cp, String cloudServerId, Map<String, Boolean> result, int multiResourceIndex) throws Exception {
        JSONObject postCreateParams = new JSONObject();
        // OS and version come from the product's extend data. Blanks are only logged, and the
        // script lookups below still run with them.
        String vmOs = JSONObject.parseObject(product.getExtendData()).getString("vm_os");
        String vmOsVersion = JSONObject.parseObject(product.getExtendData()).getString("vm_os_version");
        if (StringUtils.isBlank(vmOs) || StringUtils.isBlank(vmOsVersion)) {
            LogUtil.getLogger().error("no vmOs or vmOsVersion found for orderItem: {}", orderItem.getId());
        }
        List<InitMethod> initMethodList = pluginService.executePluginMethodResultList(cp, "getSupportedInitMethod", object.toJSONString());

        // A static IP is any non-blank value other than "dhcp".
        if (StringUtils.isNotBlank(object.getString("ip")) && !StringUtils.equals(object.getString("ip"), "dhcp")) {
            if (!resourceService.isSupported(initMethodList, InitMethod.ALLOCATE_IP)) {
                Script script = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.ALLOCATE_IP.name());
                if (script == null) {
                    throw new Exception("未找到修改IP脚本, vmOs:" + vmOs + " , vmOsVersion:" + vmOsVersion);
                }
                script.setScript(CodingUtil.base64Encoding(script.getScript()));
                JSONObject tmp = (JSONObject) object.clone();
                JSONObject scriptJson = (JSONObject) JSONObject.toJSON(script);
                for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                    tmp.put(e.getKey(), e.getValue());
                }
                // 设置IP采用字符串形式
                Object[] methodParams;
                methodParams = new Object[1];
                methodParams[0] = tmp.toString();
                // Only vSphere products store IP entries: the full clone under
                // getMultiNetworkAddressMap, and under allocateIp the clone after
                // resetIpByMacAddress, with each network id mapped to itself.
                if (PluginConstants.PLATFORM.VSPHERE.getName().equals(product.getPlatform())) {
                    postCreateParams.put("getMultiNetworkAddressMap", tmp.clone());

                    Map<String, String> addressMap = new HashMap<>();
                    JSONArray netIds = tmp.getJSONArray("network");
                    netIds.toJavaList(String.class).forEach(netId -> {
                        String s = addressMap.put(netId, netId);
                    });
                    resourceService.resetIpByMacAddress(addressMap, tmp, multiResourceIndex);
                    postCreateParams.put("allocateIp", tmp.clone());
                }
            }
            // Set even when the plugin assigns the IP itself, so handleVmOrderItem stops releasing
            // the IP once this point is passed.
            result.put("ip", true);
        } else if (StringUtils.equals(object.getString("ip"), "dhcp")) {
            LogUtil.info(String.format("orderItemId:%s, resourceId: %s, %s %s, success: %s", orderItem.getId(), resourceId, "分配IP", "DHCP", true));
        }
        if (StringUtils.isNotBlank(object.getString("loginPassword"))
                && !resourceService.isSupported(initMethodList, InitMethod.SET_PASSWORD)) {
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
            postCreateParams.put("resetPassword", tmp.clone());
        }
        if (StringUtils.isNotBlank(object.getString("hostname"))
                && !resourceService.isSupported(initMethodList, InitMethod.SET_HOSTNAME)) {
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
            postCreateParams.put("resetHostname", tmp.clone());
        }
        // Domain join is considered only when the OS name contains "win" in any case and addDomain
        // is true.
        if (StringUtils.containsIgnoreCase(vmOs, "win")) {
            if (object.get("addDomain") != null && object.getBoolean("addDomain")) {
                if (!resourceService.isSupported(initMethodList, InitMethod.ADD_DOMAIN)) {
                    String operation = "加域";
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
                    postCreateParams.put("addDomain", tmp.clone());
                }
            }
        }
        // The INIT_OS_AFTER script is optional, so a missing one adds nothing and raises no error.
        Script sfScript = vmScriptService.getScriptByPrefixKey(vmOs, vmOsVersion, ScriptConstants.Name.INIT_OS_AFTER.name());
        if (sfScript != null) {
            sfScript.setScript(CodingUtil.base64Encoding(sfScript.getScript()));

            JSONObject tmp = (JSONObject) object.clone();
            JSONObject scriptJson = (JSONObject) JSONObject.toJSON(sfScript);
            for (Map.Entry<String, Object> e : scriptJson.entrySet()) {
                tmp.put(e.getKey(), e.getValue());
            }
            postCreateParams.put("executeScript", tmp.clone());
        }

        return postCreateParams;
    }

    /**
     * Registers a server from login JSON that is already built. The id key decides, and an id
     * already present keeps its entry. Null or empty JSON aborts.
     */
    private void pushSelectVmToFlowData(Map<String, VmFlowDataDTO> flowData, JSONObject serverJson) {
        if (serverJson == null || serverJson.isEmpty()) {
            throw new RuntimeException("serverJson 不能为空！serverJson Cannot be empty！");
        }
        String id = serverJson.getString("id");
        if (!flowData.containsKey(id)) {
            flowData.put(serverJson.getString("id"), new VmFlowDataDTO("vm_select", "app_role", serverJson));
        }
    }

    /**
     * Registers a server by id, loading it and its credentials only when the id is not yet
     * present. An id that is no longer available aborts the order.
     */
    private void pushSelectVmToFlowData(Map<String, VmFlowDataDTO> flowData, String serverId) {
        if (!flowData.containsKey(serverId)) {
            List<VmCloudServerDTO> servers = cloudServerService.getAvailableServers(Arrays.asList(serverId));
            if (CollectionUtils.isEmpty(servers)) {
                throw new RuntimeException("无法获取虚拟机，请检查虚拟机是否已被删除。ID：" + serverId);
            }
            flowData.put(serverId, new VmFlowDataDTO("vm_select", "appRole", getServerWithCredential(servers.get(0))));
        }
    }

    /**
     * Writes newstr plus "\r\n" to filepath, creating the file if it is missing. With flushSwitch
     * false the old lines are read back, each followed by the system line separator, and the new
     * line is appended after them. With true the file holds only the new line. Read and write
     * errors are printed and return false, while errors from closing are thrown. Both reading and
     * writing use the platform default charset.
     */
    public static boolean writeFileContent(String filepath, String newstr, boolean flushSwitch) throws IOException {
        Boolean bool = false;
        String filein = newstr + "\r\n";//新写入的行，换行
        String temp = "";

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            File file = new File(filepath);//文件路径(包括文件名称)
            if (!file.exists()) {
                file.createNewFile();
            }
            //将文件读入输入流
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer();

            // The whole file is read into memory before the output stream is opened, since opening
            // it empties the file.
            if (!flushSwitch) {
                //文件原有内容
                while ((temp = br.readLine()) != null) {
                    buffer.append(temp);
                    // 行与行之间的分隔符 相当于“\n”
                    buffer = buffer.append(System.getProperty("line.separator"));
                }
            }
            buffer.append(filein);
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            pw.write(buffer.toString().toCharArray());
            pw.flush();
            bool = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //不要忘记关闭
            if (pw != null) {
                pw.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return bool;
    }
}
