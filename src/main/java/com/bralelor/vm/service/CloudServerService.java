/*
 * Manages virtual machine records across cloud plugins: power operations, deletion, snapshots,
 * expiry, credentials, workspace tags, Excel export, billing items, cloning and remote script
 * runs. Cloud actions go through an ICloudProvider chosen by the plugin name of the server's
 * account, which receives either typed SDK requests or, via executePluginMethod, one JSON string.
 * State lives in cloud_server rows, their vm_cloud_server extension keyed by the same id, and
 * order_item_resource links to orders. Most actions log start and end through
 * orderService.saveServerOperationLog and add an OperationLogService audit entry. Snapshot
 * creation, cloning and script tagging are queued on thread pools and return before they run.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.ansible.AnsibleService;
import com.bralelor.ansible.model.consts.CloudServerCredentialType;
import com.bralelor.ansible.model.request.ScriptRunRequest;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.base.domain.CloudServerCredentialExample;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.domain.Tag;
import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.server.base.domain.TagMappingExample;
import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.CloudServerCredentialMapper;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.base.mapper.DictionaryMapper;
import com.bralelor.commons.server.base.mapper.TagMappingMapper;
import com.bralelor.commons.server.constants.BillingRollupType;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.ChartData;
import com.bralelor.commons.server.model.CloudServerDTO;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.server.model.SessionUser;
import com.bralelor.commons.server.model.billing.BillingItem;
import com.bralelor.commons.server.model.billing.BillingResource;
import com.bralelor.commons.server.model.billing.BillingTag;
import com.bralelor.commons.server.model.billing.BillingUsage;
import com.bralelor.commons.server.service.CloudServerCommonService;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.server.service.RoleCommonService;
import com.bralelor.commons.server.service.TagMappingService;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.ExcelExportUtils;
import com.bralelor.commons.utils.HttpClientUtil;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.PluginException;
import com.bralelor.sdk.constants.F2CInstanceStatus;
import com.bralelor.sdk.model.F2CDisk;
import com.bralelor.sdk.model.F2CEntityType;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.F2CSnapshot;
import com.bralelor.sdk.model.RebootOSRequest;
import com.bralelor.sdk.model.StartInstanceRequest;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.sdk.model.VmDisksRequest;
import com.bralelor.vm.base.domain.AnsibleResult;
import com.bralelor.vm.base.domain.KeypairWithBLOBs;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderItem;
import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.VmCloudServer;
import com.bralelor.vm.base.domain.VmCloudServerExample;
import com.bralelor.vm.base.mapper.OrderItemResourceMapper;
import com.bralelor.vm.base.mapper.VmCloudServerMapper;
import com.bralelor.vm.base.mapper.ext.ExtOrderMapper;
import com.bralelor.vm.base.mapper.ext.VmExtCloudServerMapper;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.common.constants.ServerConstants;
import com.bralelor.vm.dto.CloudServerCloneDTO;
import com.bralelor.vm.dto.CloudServerRequestDTO;
import com.bralelor.vm.dto.ResourcePriceDTO;
import com.bralelor.vm.dto.ResourceUpdateDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.request.AutoTagRequest;
import com.bralelor.vm.dto.request.CloudServerCloneRequest;
import com.bralelor.vm.dto.request.CloudServerRequest;
import com.bralelor.vm.dto.request.DeployMiddlewareRequest;
import com.bralelor.vm.dto.request.ExpiredTimeRequest;
import com.bralelor.vm.dto.request.SnapshotCreateRequest;
import com.bralelor.vm.dto.request.SnapshotDeleteRequest;
import com.bralelor.vm.dto.request.SnapshotRevertRequest;
import com.bralelor.vm.utils.AnsibleUtils;
import com.bralelor.vm.utils.CheckUtils;
import com.bralelor.vm.utils.ExceptionUtil;

import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 虚拟机资源服务类
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class CloudServerService extends CloudServerCommonService {
    @Resource
    private CloudServerMapper cloudServerMapper;

    /**
     * Resolves an ICloudProvider from a plugin name; every cloud call in this class first loads
     * the CloudAccount row named by the server's accountId and asks this manager for that
     * account's plugin.
     */
    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudAccountMapper cloudAccountMapper;

    @Resource
    private VmExtCloudServerMapper vmExtCloudServerMapper;

    @Resource
    private CloudServerCredentialMapper cloudServerCredentialMapper;

    @Resource
    private OrderItemResourceMapper orderItemResourceMapper;

    @Resource
    private VmCloudServerMapper vmCloudServerMapper;

    /**
     * Handles a server's IP when the server is deleted: released, or handed to an order item, see
     * deleteInstanceAndResource.
     */
    @Resource
    private IpPoolService ipPoolService;

    @Resource
    private OrderService orderService;

    @Resource
    private PluginService pluginService;

    @Resource
    private PluginUtilService pluginUtilService;

    @Resource
    private WorkspaceService workspaceService;

    @Resource
    private QuotaService quotaService;

    /**
     * Runs the asynchronous part of createSnapshot.
     */
    @Resource
    private CommonThreadPool commonThreadPool;

    @Resource
    private KeypairService keypairService;

    @Resource
    private DictionaryMapper dictionaryMapper;

    @Resource
    private RoleCommonService roleCommonService;

    @Resource
    private TagMappingService tagMappingService;

    @Resource
    private TagMappingMapper tagMappingMapper;

    @Resource
    private ExtOrderMapper extOrderMapper;

    @Resource
    private ResourceService resourceService;

    @Resource
    private Environment environment;

    @Resource
    private ServerTagTaskService serverTagTaskService;

    @Resource
    private AnsibleService ansibleService;

    @Resource
    private VmTagService vmTagService;

    @Resource
    private CommonThreadPool cloudServerOperationThreadPool;


    /**
     * Narrows a list query to the caller's scope: an organization admin (judged by parent role) is
     * limited to the session organization, a plain user to the session workspace, and other roles
     * are left unfiltered. The two checks are independent, so a role matching both gets both
     * filters.
     */
    public void addPermissionFilter(CloudServerRequest request) {
        String parentRoleId = SessionUtils.getUser().getParentRoleId();
        if (roleCommonService.isExtendOrgAdmin(parentRoleId)) {
            request.setOrganizationId(SessionUtils.getOrganizationId());
        }
        if (roleCommonService.isExtendUser(parentRoleId)) {
            request.setWorkspaceId(SessionUtils.getWorkspaceId());
        }
    }

    /**
     * Takes tag value ids, not tag keys, and returns the ids of resources mapped to any of them. A
     * null or empty list skips the query and yields an empty list.
     */
    public List<String> getCloudServerIdsByTags(List<String> tags) {
        List<TagMapping> tagMappings = new ArrayList<>();
        TagMappingExample tagMappingExample = new TagMappingExample();
        TagMappingExample.Criteria criteria = tagMappingExample.createCriteria();
        if (tags != null && tags.size() > 0) {
            criteria.andTagValueIdIn(tags);
            tagMappings = tagMappingMapper.selectByExample(tagMappingExample);
        }
        return tagMappings.stream().map(TagMapping::getResourceId).collect(Collectors.toList());
    }


    /**
     * Turns the name filters into SQL LIKE patterns, changing the request passed in: "web" becomes
     * "%web%", an already wrapped "%web%" is kept as it is, and null or empty stays unchanged.
     */
    public List<VmCloudServerDTO> search(CloudServerRequestDTO request) {
        request.setInstanceName(StringUtils.wrapIfMissing(request.getInstanceName(), "%"));
        request.setProductName(StringUtils.wrapIfMissing(request.getProductName(), "%"));
        return vmExtCloudServerMapper.search(request);
    }

    /**
     * Passes the current time in milliseconds so the mapper can compare it with stored expiry
     * dates.
     */
    public List<VmCloudServerDTO> getUnExpiredServer() {
        return vmExtCloudServerMapper.getUnExpiredVmCloudServer(System.currentTimeMillis());
    }


    /**
     * Powers on through the account's plugin and stores whatever status the plugin reports back,
     * rather than a fixed value.
     */
    public void startInstance(String serverId) throws PluginException {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
        String instanceName = cloudServer.getInstanceName();
        orderService.saveServerOperationLog(serverId, "开始: 启动虚拟机: " + instanceName, true);
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
        ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        StartInstanceRequest request = new StartInstanceRequest();
        request.setInstanceId(cloudServer.getInstanceUuid());
        request.setCredential(cloudAccount.getCredential());
        // For the hyperv plugin the request's region carries the host name and the project id
        // carries the instance name; every other plugin gets the server's region. The same split
        // is repeated in the stop, reboot and terminate requests.
        if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
            request.setRegionId(cloudServer.getHost());
            request.setProjectId(cloudServer.getInstanceName());
        } else {
            request.setRegionId(cloudServer.getRegion());
        }
        F2CInstance f2CInstance = cp.startInstance(request);
        String instanceStatus = f2CInstance.getInstanceStatus();
        // updateByPrimaryKey writes every column of the loaded row, not only the status and update
        // time changed here.
        cloudServer.setInstanceStatus(instanceStatus);
        cloudServer.setUpdateTime(System.currentTimeMillis());
        cloudServerMapper.updateByPrimaryKey(cloudServer);
        orderService.saveServerOperationLog(serverId, "结束: 启动虚拟机: " + instanceName, true);
        OperationLogService.log(cloudServer,"启动","打开电源");
    }

    /**
     * Logs start and end around the shared private stopInstance(CloudServer); the audit entry
     * records a manual power-off.
     */
    public void stopInstance(String serverId) throws PluginException {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
        String instanceName = cloudServer.getInstanceName();
        orderService.saveServerOperationLog(serverId, "开始: 停止虚拟机: " + instanceName, true);
        stopInstance(cloudServer);
        orderService.saveServerOperationLog(serverId, "结束: 停止虚拟机: " + instanceName, true);
        OperationLogService.log(cloudServer,"停止","关闭电源");
    }

    /**
     * Same stop path used for expired servers. A failure writes an operation log entry with the
     * success flag false and the exception message, then is rethrown so the caller sees it.
     */
    public void stopExpiredInstance(String serverId) throws PluginException {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
        String instanceName = cloudServer.getInstanceName();
        try{
            orderService.saveServerOperationLog(serverId, "开始: 资源到期自动停止虚拟机: " + instanceName, true);
            stopInstance(cloudServer);
            orderService.saveServerOperationLog(serverId, "结束: 资源到期自动停止虚拟机: " + instanceName, true);
            OperationLogService.log(cloudServer,"停止","资源到期自动关闭电源");
        }catch (Exception e){
            orderService.saveServerOperationLog(serverId, "异常: 资源到期自动停止虚拟机: " + ExceptionUtil.getExceptionMsg(e), false);
            throw e;
        }
    }

    /**
     * Shared stop logic. The status becomes "Stopped" only when the plugin returns true; on false
     * the row is left as it was and no error is raised, so the public callers still write their
     * end log entries.
     */
    private void stopInstance(CloudServer cloudServer) throws PluginException {
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
        ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        StopInstanceRequest request = new StopInstanceRequest();
        request.setInstanceId(cloudServer.getInstanceUuid());
        request.setCredential(cloudAccount.getCredential());
        if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
            request.setRegionId(cloudServer.getHost());
            request.setProjectId(cloudServer.getInstanceName());
        } else {
            request.setRegionId(cloudServer.getRegion());
        }
        boolean stopInstance = cp.stopInstance(request);
        if (stopInstance) {
            cloudServer.setInstanceStatus("Stopped");
            cloudServer.setUpdateTime(System.currentTimeMillis());
            cloudServerMapper.updateByPrimaryKey(cloudServer);
        }
    }

    /**
     * Reboot does not change the stored status; only the operation log and audit entry record it.
     */
    public void rebootInstance(String serverId) throws PluginException {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
        String instanceName = cloudServer.getInstanceName();
        orderService.saveServerOperationLog(serverId, "开始: 重启虚拟机: " + instanceName, true);
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
        ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        RebootOSRequest request = new RebootOSRequest();
        request.setCredential(cloudAccount.getCredential());
        request.setInstanceId(cloudServer.getInstanceUuid());
        if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
            request.setRegionId(cloudServer.getHost());
            request.setProjectId(cloudServer.getInstanceName());
        } else {
            request.setRegionId(cloudServer.getRegion());
        }
        cp.rebootInstance(request);
        orderService.saveServerOperationLog(serverId, "结束: 重启虚拟机: " + instanceName, true);
        OperationLogService.log(cloudServer,"重启","重启虚拟机");
    }

    /**
     * Creates one recycle order for all given servers under the session user instead of acting on
     * the cloud directly, so the work goes through the order flow.
     */
    public void recycleAllInstance(List<String> serverIds, String description, Long startTime) throws Exception {
        SessionUser user = SessionUtils.getUser();
        String applyUser = user.getId();
        orderService.createVmRecycleAllOrder(serverIds, applyUser, description, startTime);
    }

    /**
     * 根据集群id删除集群下所有虚拟机
     * @param clusterId
     */
    public void deleteInstanceByClusterId(String clusterId) {
        // Finds servers by their app cluster id in vm_cloud_server and deletes each one through
        // deleteInstance with a single-element list. A failure for one server is printed and the
        // loop continues with the next.
        VmCloudServerExample example = new VmCloudServerExample();
        example.createCriteria().andAppClusterEqualTo(clusterId);
        List<VmCloudServer> servers = vmCloudServerMapper.selectByExample(example);
        servers.forEach(vmCloudServer -> {
            List<String> serverIds = new ArrayList<>();
            serverIds.add(vmCloudServer.getCloudServerId());
            try {
                deleteInstance(serverIds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * NOT_SUPPORTED suspends any surrounding transaction, so each server's status and IP changes
     * are written as they happen and are not undone when the summary exception is thrown at the
     * end.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void deleteInstance(List<String> serverIds) throws Exception {
        StringBuilder errStr = new StringBuilder();
        serverIds.forEach(serverId -> {
            CloudServer cloudServer = get(serverId);
            // Servers already marked Deleted are skipped without a log entry, so repeating the
            // call on the same ids only acts on the rest.
            if (ResourceConstants.ServerStatus.Deleted.name().equals(cloudServer.getInstanceStatus())) {
                return;
            }
            String instanceName = cloudServer.getInstanceName();
            orderService.saveServerOperationLog(serverId, "开始: 删除虚拟机: " + instanceName, true);
            // Both a false result and an exception add the instance name plus a full-width comma
            // to errStr; only the false branch writes a failure log entry here.
            try {
                boolean result = deleteInstance(cloudServer);
                if (result) {
                    orderService.saveServerOperationLog(serverId, "结束: 删除虚拟机: " + instanceName, true);
                    OperationLogService.log(cloudServer,"删除","删除虚拟机");
                } else {
                    orderService.saveServerOperationLog(serverId, "删除虚拟机失败，虚拟机名称：" + instanceName, false);
                    errStr.append(cloudServer.getInstanceName() + "，");
                }
            } catch (Exception e) {
                errStr.append(cloudServer.getInstanceName() + "，");
            }
        });
        // The trailing separator is cut before throwing: names "a" and "b" collect as "a，b，" and
        // appear as "a，b" in the message. One exception covers all failures, raised only after
        // every server has been tried.
        if (errStr.length() != 0) {
            F2CException.throwException("删除虚拟机失败，虚机名称：" + errStr.toString().substring(0, errStr.length() - 1));
        }
    }

    /**
     * Terminates without an order item, so the server's IP is released rather than handed on.
     */
    public boolean deleteInstance(CloudServer cloudServer) {
        return deleteInstance(cloudServer, null);
    }

    /**
     * Terminates the instance through the plugin. On success the row becomes Deleted and its IP is
     * handled by deleteInstanceAndResource; on a false result the status becomes Unknown and false
     * is returned. A missing provider and any exception become an F2CException, so callers see
     * true, false or a thrown error.
     */
    public boolean deleteInstance(CloudServer cloudServer, String orderItemId) {
        try {
            CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
            ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            if (cp != null) {
                TerminateInstanceRequest req = new TerminateInstanceRequest();
                req.setCredential(cloudAccount.getCredential());
                if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                    req.setRegionId(cloudServer.getHost());
                    req.setProjectId(cloudServer.getInstanceName());
                } else {
                    req.setRegionId(cloudServer.getRegion());
                }
                String instanceId = cloudServer.getInstanceUuid();
                req.setInstanceId(instanceId);
                // The launch configuration of the order that created the server is parsed into
                // custom data for the plugin. A missing order detail sends no custom data, and a
                // parse failure is only logged, so termination still goes ahead.
                try {
                    String detail = extOrderMapper.getOrderDetailByCloudServerId(cloudServer.getId());
                    if (!StringUtils.isEmpty(detail)) {
                        JSONObject jsonObject = new JSONObject();
                        resourceService.parseLaunchConfiguration(jsonObject, detail);
                        req.setCustomData(jsonObject.toJSONString());
                    }
                } catch (Exception e) {
                    LogUtil.error("删除虚拟机时解析订单JSON失败", e);
                }

                boolean result = cp.terminateInstance(req);
                if (result) {
                    deleteInstanceAndResource(cloudServer.getId(), instanceId, orderItemId);
                    return result;
                }
                // updateCloudServerStatus is keyed by the instance uuid, not by the row id.
                updateCloudServerStatus(instanceId, F2CInstanceStatus.Unknown.name());
                return result;
            } else {
                F2CException.throwException("该虚拟机的云帐号信息有误!");
            }
        } catch (Exception e) {
            F2CException.throwException(e);
        }
        return false;
    }

    /**
     * Marks the server Deleted by instance uuid. With an order item id the IP goes through
     * allocateIpForOrder for that item; without one it is released from the server.
     */
    public void deleteInstanceAndResource(String cloudServerId, String instanceUuid, String orderItemId) {
        updateCloudServerStatus(instanceUuid, F2CInstanceStatus.Deleted.name());
        if (orderItemId != null) {
            ipPoolService.allocateIpForOrder(cloudServerId, orderItemId);
        } else {
            ipPoolService.releaseServerIp(cloudServerId);
        }
    }

    /**
     * Returns the resource ids linked to one order item; an item with no links gives an empty
     * list.
     */
    public List<String> getResourceIdsByOrderItemId(String orderItemId) {
        OrderItemResourceExample orderItemResourceExample = new OrderItemResourceExample();
        orderItemResourceExample.createCriteria().andOrderItemIdEqualTo(orderItemId);
        return orderItemResourceMapper.selectByExample(orderItemResourceExample).stream().map(OrderItemResource::getResourceId).collect(Collectors.toList());
    }

    public List<CloudServer> getCloudServerByOrderItemId(String orderItemId) {
        OrderItemResourceExample orderItemResourceExample = new OrderItemResourceExample();
        orderItemResourceExample.createCriteria().andOrderItemIdEqualTo(orderItemId);

        return getCloudServer(orderItemResourceExample);
    }

    public List<CloudServer> getCloudServerByOrderId(String orderId) {
        OrderItemResourceExample orderItemResourceExample = new OrderItemResourceExample();
        orderItemResourceExample.createCriteria().andOrderIdEqualTo(orderId);

        return getCloudServer(orderItemResourceExample);
    }

    /**
     * Limits the result to order items that created VMs, meaning resource type vm and item type
     * vm_create. When the order has none, an empty list is returned without querying links.
     */
    public List<CloudServer> getCreatedCloudServerByOrderId(String orderId) {
        List<OrderItem> orderItems = orderService.getOrderItemsByOrderId(orderId);
        for (OrderItem orderItem : orderItems) {
            if (ProductConstants.ResourceType.vm.name().equals(orderItem.getResourceType()) && OrderConstants.OrderItemType.vm_create.name().equals(orderItem.getOrderItemType())) {

            }
        }
        List<String> orderItemIds = orderItems.stream().filter(orderItem -> ProductConstants.ResourceType.vm.name().equals(orderItem.getResourceType()) && OrderConstants.OrderItemType.vm_create.name().equals(orderItem.getOrderItemType())).map(orderItem -> {
            return orderItem.getId();
        }).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(orderItemIds)) {
            // Collections.EMPTY_LIST is raw and immutable, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        OrderItemResourceExample orderItemResourceExample = new OrderItemResourceExample();
        orderItemResourceExample.createCriteria().andOrderIdEqualTo(orderId).andOrderItemIdIn(orderItemIds);

        return getCloudServer(orderItemResourceExample);
    }

    /**
     * Resolves order links to cloud_server rows in two queries; with no links it returns early
     * instead of building an IN criterion from an empty id list.
     */
    private List<CloudServer> getCloudServer(OrderItemResourceExample orderItemResourceExample) {
        List<String> cloudServerIds = orderItemResourceMapper.selectByExample(orderItemResourceExample).stream().map(OrderItemResource::getResourceId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(cloudServerIds)) {
            return Collections.emptyList();
        }

        CloudServerExample cloudServerExample = new CloudServerExample();
        cloudServerExample.createCriteria().andIdIn(cloudServerIds);
        return cloudServerMapper.selectByExample(cloudServerExample);
    }
    /**
     * All credential rows of one server in the order the mapper returns them;
     * validateServerConnect and executeCmdForCloudServer depend on that order because later usable
     * rows override earlier ones.
     */
    public List<CloudServerCredential> getCloudServerCredentials(String cloudServerId) {
        CloudServerCredentialExample cloudServerCredentialExample = new CloudServerCredentialExample();
        cloudServerCredentialExample.createCriteria().andCloudServerIdEqualTo(cloudServerId);

        return cloudServerCredentialMapper.selectByExample(cloudServerCredentialExample);
    }

    public List<CloudServer> getCloudServerByIds(List<String> cloudServerIds) {
        CloudServerExample cloudServerExample = new CloudServerExample();
        cloudServerExample.createCriteria().andIdIn(cloudServerIds);
        return cloudServerMapper.selectByExample(cloudServerExample);
    }

    public CloudServer getCloudServerById(String cloudServerId) {
        return cloudServerMapper.selectByPrimaryKey(cloudServerId);
    }

    /**
     * Persists a newly created server from the plugin response. responseStr is parsed twice: into
     * CloudServer for matching fields, and as raw JSON for the os, instanceUUID and name keys. The
     * order item's customData gives expiry and remark, object (the launch parameters) gives OS,
     * account, cluster, role and login data, and order gives workspace and applicant. Writes
     * cloud_server, vm_cloud_server, the order link and a credential, then tags the server with
     * its workspace.
     */
    public CloudServer saveServer(String primaryKey, OrderItemWithBLOBs orderItem, Order order, JSONObject object, String responseStr) {
        CloudServer cloudServer = JSONObject.parseObject(responseStr, CloudServer.class);

        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        Long expiredTime = null;
        JSONObject customDataObject = JSONObject.parseObject(orderItem.getCustomData());
        // Expiry is kept only when expiredTimeType is set, is not "never" (ignoring case) and
        // expiredTime is present. For example {"expiredTimeType":"never","expiredTime":5} leaves
        // expiredTime null, meaning no expiry.
        if (customDataObject != null && StringUtils.isNotBlank(customDataObject.getString("expiredTimeType"))) {
            if (!StringUtils.equalsIgnoreCase(customDataObject.getString("expiredTimeType"), ResourceConstants.ServerExpireType.never.toString()) && customDataObject.getLong("expiredTime") != null) {
                try {
                    expiredTime = customDataObject.getLong("expiredTime");
                } catch (Exception e) {
                    LogUtil.debug("到期时间获取失败", e);
                }
            }
            // A non-blank remark in the launch parameters replaces the one from customData; a
            // blank one there leaves it alone.
            cloudServer.setRemark(customDataObject.getString("remark"));
        }
        if (StringUtils.isNotBlank(object.getString("remark"))) {
            cloudServer.setRemark(object.getString("remark"));
        }
        cloudServer.setId(primaryKey);
        cloudServer.setOs(object.getString("vm_os"));
        cloudServer.setOsVersion(object.getString("vm_os_version"));
        cloudServer.setWorkspaceId(order.getWorkspaceId());
        if (jsonObject != null) {
            cloudServer.setOsInfo(jsonObject.getString("os"));
            cloudServer.setInstanceUuid(jsonObject.getString("instanceUUID"));
            // The plugin-reported name replaces the parsed instance name only when it is not
            // blank.
            if (StringUtils.isNotBlank(jsonObject.getString("name"))) {
                cloudServer.setInstanceName(jsonObject.getString("name"));
            }
        } else {
            LogUtil.error("保存虚拟机:" + primaryKey + "时获取虚拟机信息失败，responseStr:" + responseStr);
        }
        long now = System.currentTimeMillis();
        cloudServer.setLastSyncTimestamp(now);
        cloudServer.setUpdateTime(System.currentTimeMillis());
        cloudServer.setAccountId(object.getString("accountId"));
        // Upsert keyed by account id and instance uuid, so an existing row for the same cloud
        // instance is updated instead of a second one being inserted.
        insertOrUpdateCloudServer(cloudServer);
        Long finalExpiresTime = expiredTime;
        VmCloudServer vmCloudServer = new VmCloudServer();
        vmCloudServer.setCloudServerId(primaryKey);
        vmCloudServer.setProductId(orderItem.getProductId());
        vmCloudServer.setApplyUser(order.getApplyUser());
        vmCloudServer.setExpiredTime(finalExpiresTime);
        vmCloudServer.setAppCluster(object.getString("_clusterId"));
        vmCloudServer.setAppRole(object.getString("_roleId"));
        // vm_cloud_server uses the cloud server id as its key. The update is selective, so when
        // expiredTime is null an expiry already stored on an existing row is kept.
        insertOrUpdateVmCloudServer(vmCloudServer);
        OrderItemResource orderItemResource = new OrderItemResource();
        orderItemResource.setOrderId(order.getId());
        orderItemResource.setOrderItemId(orderItem.getId());
        orderItemResource.setResourceId(primaryKey);
        // The link is keyed by resource id, so saving the same server again moves its link to this
        // order item instead of adding another.
        insertOrUpdateOrderItemResource(orderItemResource);


        // A key pair id takes priority: its private key is stored with the login user. Otherwise a
        // login user alone creates a password credential from imageLoginPassword. With neither, no
        // credential is written, and an unknown key pair id is only logged.
        String keyPairId = object.getString("keyPairId");
        if (!StringUtils.isEmpty(keyPairId)) {
            KeypairWithBLOBs keypair = keypairService.selectKeypairById(keyPairId);
            if (keypair != null) {
                CloudServerCredential credential = new CloudServerCredential();
                credential.setId(UUIDUtil.newUUID());
                credential.setCloudServerId(primaryKey);
                credential.setCreateTime(now);
                credential.setUsername(object.getString("loginUser"));
                credential.setSecretKey(keypair.getPrivateKey());
                insertOrUpdateCloudServerCredential(credential);
            } else {
                LogUtil.error("虚拟机:" + primaryKey + "自动添加秘钥失败，未找到秘钥:" + keyPairId);
            }
        } else if (StringUtils.isNotBlank(object.getString("loginUser"))) {
            CloudServerCredential cloudServerCredential = new CloudServerCredential();
            cloudServerCredential.setId(UUIDUtil.newUUID());
            cloudServerCredential.setCloudServerId(primaryKey);
            cloudServerCredential.setCreateTime(now);
            cloudServerCredential.setUsername(object.getString("loginUser"));
            cloudServerCredential.setPassword(object.getString("imageLoginPassword"));
            insertOrUpdateCloudServerCredential(cloudServerCredential);
        }

        // Tagging failures are logged and never fail the save.
        try {
            generateServerTags(cloudServer.getWorkspaceId(), cloudServer.getId());
        } catch (Exception e) {
            LogUtil.error("自动设置工作空间标签异常:" + cloudServer.getInstanceName(), e);
        }

        return cloudServer;
    }

    /**
     * Copies OS, OS version and management port from the template to the clone, duplicates each
     * template credential under a new id for the target server, then upserts the target row.
     */
    public void repairClonedServer(CloudServer templateServer, CloudServer targetServer) {
        targetServer.setOs(templateServer.getOs());
        targetServer.setOsVersion(templateServer.getOsVersion());
        targetServer.setManagementPort(templateServer.getManagementPort());
        List<CloudServerCredential> templateCredentials = getCloudServerCredentials(templateServer.getId());
        for (int i = 0; i < templateCredentials.size(); i++) {
            CloudServerCredential cloudServerCredential = templateCredentials.get(i);
            cloudServerCredential.setId(UUIDUtil.newUUID());
            cloudServerCredential.setCloudServerId(targetServer.getId());
            cloudServerCredential.setCreateTime(System.currentTimeMillis());
            cloudServerCredentialMapper.insertSelective(cloudServerCredential);
        }
        insertOrUpdateCloudServer(targetServer);
    }

    /**
     * Upsert by account id plus instance uuid. When either is null there is no key to match on, so
     * the row is always inserted and the gap logged. synchronized stops two threads using this
     * bean from both seeing zero updated rows and both inserting; it does not cover other
     * processes.
     */
    public synchronized void insertOrUpdateCloudServer(CloudServer cloudServer) {
        if (cloudServer.getInstanceUuid() == null || cloudServer.getAccountId() == null) {
            LogUtil.error("虚拟机:" + cloudServer.getId() + "instanceUuid或accountId为空，instanceUuid:" + cloudServer.getInstanceUuid() + "accountId:" + cloudServer.getAccountId());
            cloudServerMapper.insertSelective(cloudServer);
        } else {
            CloudServerExample example = new CloudServerExample();
            example.createCriteria().andAccountIdEqualTo(cloudServer.getAccountId()).andInstanceUuidEqualTo(cloudServer.getInstanceUuid());
            // The insert is selective, so null fields take the column defaults.
            if (cloudServerMapper.updateByExampleSelective(cloudServer, example) == 0) {
                cloudServerMapper.insertSelective(cloudServer);
            }
        }
    }

    /**
     * Update non-null fields by primary key first, insert when nothing matched.
     */
    private void insertOrUpdateVmCloudServer(VmCloudServer vmCloudServer) {
        if (vmCloudServerMapper.updateByPrimaryKeySelective(vmCloudServer) == 0) {
            vmCloudServerMapper.insertSelective(vmCloudServer);
        }
    }

    /**
     * Matched on resource id alone, so a resource stays linked to a single order and item; saving
     * it again overwrites the existing link rather than adding another.
     */
    private void insertOrUpdateOrderItemResource(OrderItemResource orderItemResource) {
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andResourceIdEqualTo(orderItemResource.getResourceId());
        if (orderItemResourceMapper.updateByExampleSelective(orderItemResource, example) == 0) {
            orderItemResourceMapper.insertSelective(orderItemResource);
        }
    }

    /**
     * Removes the link between a resource and one order only.
     */
    public void deleteOrderItemResource(String resourceId, String orderId) {
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andResourceIdEqualTo(resourceId).andOrderIdEqualTo(orderId);
        orderItemResourceMapper.deleteByExample(example);
    }

    /**
     * Returns the order item id of the first matching link, or null when there is none.
     */
    public String getOrderItemIdOfResource(String resourceId, String orderId) {
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andResourceIdEqualTo(resourceId).andOrderIdEqualTo(orderId);
        List<OrderItemResource> resources = orderItemResourceMapper.selectByExample(example);
        if (resources.size() > 0) {
            return resources.get(0).getOrderItemId();
        } else {
            return null;
        }
    }

    /**
     * Matches on cloud server id, so every existing credential row of that server is overwritten
     * with the non-null fields of the given one; an insert happens only when the server has no
     * credential yet.
     */
    public void insertOrUpdateCloudServerCredential(CloudServerCredential cloudServerCredential) {
        CloudServerCredentialExample example = new CloudServerCredentialExample();
        example.createCriteria().andCloudServerIdEqualTo(cloudServerCredential.getCloudServerId());
        if (cloudServerCredentialMapper.updateByExampleSelective(cloudServerCredential, example) == 0) {
            cloudServerCredentialMapper.insertSelective(cloudServerCredential);
        }
    }

    /**
     * Replaces password credentials only: rows with a secret key are left alone. Matching rows are
     * reloaded by id, deleted and inserted again under new ids with the new password; the username
     * changes only when one is supplied. With no credentials, or only key-based ones, nothing
     * happens.
     */
    public void refreshServerPassword(CloudServerCredential cloudServerCredential) {
        CloudServerCredentialExample cloudServerCredentialExample = new CloudServerCredentialExample();
        cloudServerCredentialExample.createCriteria().andCloudServerIdEqualTo(cloudServerCredential.getCloudServerId());
        List<CloudServerCredential> cloudServerCredentials = cloudServerCredentialMapper.selectByExample(cloudServerCredentialExample);
        if (!CollectionUtils.isEmpty(cloudServerCredentials)) {
            List<String> ids = cloudServerCredentials.stream().filter(credential -> {
                return StringUtils.isEmpty(credential.getSecretKey());
            }).map(CloudServerCredential::getId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            // clear() drops the cloud-server criterion so the example can be reused for the
            // id-based select and delete; the select has to run before the delete so the old rows
            // are still there to copy.
            cloudServerCredentialExample.clear();
            cloudServerCredentialExample.createCriteria().andIdIn(ids);
            List<CloudServerCredential> credentials = cloudServerCredentialMapper.selectByExample(cloudServerCredentialExample);
            cloudServerCredentialMapper.deleteByExample(cloudServerCredentialExample);
            credentials.forEach(credential -> {
                if (!StringUtils.isEmpty(cloudServerCredential.getUsername())) {
                    credential.setUsername(cloudServerCredential.getUsername());
                }
                credential.setId(UUIDUtil.newUUID());
                credential.setPassword(cloudServerCredential.getPassword());
                cloudServerCredentialMapper.insertSelective(credential);
            });
        }
    }

    /**
     * Only non-null fields of the given record are written, and updateTime is always refreshed.
     */
    public void updateServer(CloudServer cloudServer) {
        cloudServer.setUpdateTime(System.currentTimeMillis());
        cloudServerMapper.updateByPrimaryKeySelective(cloudServer);
    }

    /**
     * Lists disks through the plugin. Non-hyperv accounts use the instance uuid when it is set;
     * hyperv accounts, and servers without a uuid, use instanceId. The hyperv region again carries
     * the host. Any failure is logged and null is returned, so callers must handle null as well as
     * an empty list.
     */
    public List<F2CDisk> selectVmDisksByResourceId(String id) {
        CloudServer cloudServer = this.get(id);
        String instanceId = "";
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
        if (!"bralelor-hyperv-plugin".equals(cloudAccount.getPluginName()) && cloudServer.getInstanceUuid() != null && !"".equals(cloudServer.getInstanceUuid())) {
            instanceId = cloudServer.getInstanceUuid();
        } else {
            instanceId = cloudServer.getInstanceId();
        }
        try {
            VmDisksRequest vmDisksRequest = new VmDisksRequest();
            vmDisksRequest.setInstanceId(instanceId);
            if ("bralelor-hyperv-plugin".equals(cloudAccount.getPluginName())) {
                vmDisksRequest.setRegionId(cloudServer.getHost());
            } else {
                vmDisksRequest.setRegionId(cloudServer.getRegion());
            }
            vmDisksRequest.setCredential(cloudAccount.getCredential());
            ICloudProvider cloudProvider = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            return cloudProvider.getVmF2CDisks(JSON.toJSONString(vmDisksRequest));
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

    /**
     * Runs a named plugin method for the server and returns its raw result, or null after logging
     * on any failure.
     */
    public Object getTemplateOptionsByVm(String id, String method, Map<String, Object> extParams) {
        CloudServer cloudServer = this.get(id);
        try {
            return executePluginMethod(cloudServer, method, extParams);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

    /**
     * Builds the single JSON argument plugin methods take. Order matters: fixed keys come first
     * (resourceId and instanceId both set to the uuid, credential, resourceType "vm"), then every
     * non-null server field whose key is still free, then regionId is forced to the region, and
     * finally extParams overwrite anything. For example the server's own instanceId field is not
     * copied, because the key already holds the uuid, but an "instanceId" entry in extParams would
     * replace it.
     */
    private Object executePluginMethod(CloudServer cloudServer, String method, Map<String, Object> extParams) throws Exception {
        String accountId = cloudServer.getAccountId();
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(accountId);
        if (cloudAccount == null) {
            throw new Exception("未找到云账号，账号Id: " + accountId);
        }
        JSONObject object = new JSONObject();// 解析出CloudProvider要求的Key
        object.put("resourceId", cloudServer.getInstanceUuid());
        object.put("instanceId", cloudServer.getInstanceUuid());
        ICloudProvider cp = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        object.put("credential", cloudAccount.getCredential());
        object.put("resourceType", "vm");

        // Round-tripping through a JSON string turns the server into a map of its serialized
        // properties, so every field can be merged by name.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(cloudServer));
        for (Map.Entry<String, Object> e : jsonObject.entrySet()) {
            if (object.get(e.getKey()) == null && e.getValue() != null) {
                object.put(e.getKey(), e.getValue());
            }
        }
        object.put("regionId", cloudServer.getRegion());
        if (MapUtils.isNotEmpty(extParams)) {
            object.putAll(extParams);
        }

        // The plugin method receives exactly one String parameter. A failure is rethrown as a
        // plain Exception carrying ExceptionUtil's message, so the original exception type is not
        // passed on.
        Object[] methodparams = new Object[1];
        methodparams[0] = object.toString();
        try {
            return pluginService.executePluginMethod(cp, method, methodparams);
        } catch (Exception e) {
            throw new Exception(ExceptionUtil.getExceptionMsg(e));
        }
    }


    /**
     * Counts servers per group for the session workspace and organization and swaps the Running
     * and Stopped group names for Chinese display labels; other group names pass through
     * unchanged.
     */
    public List<ChartData> vmCountSummary() {
        Map<String, Object> map = new HashMap<>();
        map.put("workspaceId", SessionUtils.getWorkspaceId());
        map.put("organizationId", SessionUtils.getOrganizationId());
        return vmExtCloudServerMapper.vmCountAnalytics(map).stream().peek(chartData -> {
            if ("Running".equals(chartData.getGroupName())) {
                chartData.setGroupName("运行中");
            } else if ("Stopped".equals(chartData.getGroupName())) {
                chartData.setGroupName("已停止");
            }
        }).collect(Collectors.toList());
    }

    /**
     * Returns null, not an empty list, unless exactly one resource is linked to the item. The
     * result then covers every server of that item's order, not only the item's own.
     */
    public List<VmCloudServerDTO> getServersByOrderItemId(String orderItemId) {
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
        if (CollectionUtils.size(orderItemResources) != 1) {
            return null;
        }
        String orderId = orderItemResources.get(0).getOrderId();
        return getServersByOrderId(orderId);
    }

    /**
     * Searches by the explicit ids of the servers linked to the item.
     */
    public List<VmCloudServerDTO> getResourcesByOrderItemId(String orderItemId) {
        OrderItemResourceExample example = new OrderItemResourceExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
        List<String> serverIds = new ArrayList<>();
        for (OrderItemResource orderItemResource : orderItemResources) {
            serverIds.add(orderItemResource.getResourceId());
        }
        CloudServerRequestDTO request = new CloudServerRequestDTO();
        request.setServerIds(serverIds);
        return vmExtCloudServerMapper.search(request);
    }

    public List<VmCloudServerDTO> getServersByOrderId(String orderId) {
        CloudServerRequestDTO request = new CloudServerRequestDTO();
        request.setOrderId(orderId);
        return vmExtCloudServerMapper.search(request);
    }

    public void updateConfig(String serverId, ResourceUpdateDTO resourceUpdate) throws Exception {
        String applyUser = SessionUtils.getUser().getId();
        orderService.createConfigUpdateOrder(serverId, applyUser, resourceUpdate);
    }

    /**
     * Both arguments are required. Deleted rows are ignored, and null is returned both when
     * nothing matches and when more than one live row matches, so a row comes back only for an
     * unambiguous match.
     */
    public CloudServer getByInstanceUuid(String instanceUuid, String accountId) {
        if (StringUtils.isBlank(instanceUuid)) {
            throw new RuntimeException("instanceUuid 不能为空");
        }
        if (StringUtils.isBlank(accountId)) {
            throw new RuntimeException("accountId 不能为空");
        }

        CloudServerExample example = new CloudServerExample();
        example.createCriteria().andInstanceUuidEqualTo(instanceUuid).andAccountIdEqualTo(accountId).andInstanceStatusNotEqualTo("Deleted");
        List<CloudServer> cloudServers = cloudServerMapper.selectByExample(example);
        CloudServer cloudServer = null;
        if (CollectionUtils.isNotEmpty(cloudServers) && cloudServers.size() == 1) {
            cloudServer = cloudServers.get(0);
        }

        return cloudServer;
    }

    /**
     * Snapshot tree as the plugin reports it, or null after logging on failure.
     */
    public List<F2CSnapshot> selectSnapshotsByResourceId(String resourceId) {
        try {
            return (List<F2CSnapshot>) executePluginMethod(get(resourceId), "getVmF2CSnapshots", null);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return null;
    }

    /**
     * Validates input, checks ownership and the workspace snapshot quota synchronously, then
     * queues the creation and returns true at once. true only means the task was accepted: the
     * outcome shows up in the operation log, and a failure inside the task is logged but not
     * rethrown.
     */
    public Object createSnapshot(SnapshotCreateRequest request) throws Exception {
        String instanceUuid = request.getInstanceUuid();
        if (StringUtils.isEmpty(instanceUuid)) {
            throw new Exception("实例id不能为空");
        }
        String name = request.getName();
        if (StringUtils.isEmpty(name)) {
            throw new Exception("快照名称不能为空");
        }
        try {
            String operation = "创建快照";
            CloudServer cloudServer = this.getByInstanceUuid(instanceUuid, request.getAccountId());
            String cloudServerId = cloudServer.getId();
            checkOwner(cloudServerId);
            Map<String, Object> params = new HashMap<>();
            // Existing snapshots are counted including nested children, so the quota check sees
            // the whole tree. The same params map, empty here, is later filled with name and
            // description for the create call.
            List<F2CSnapshot> vmF2CSnapshots = (List<F2CSnapshot>) executePluginMethod(cloudServer, "getVmF2CSnapshots", params);
            quotaService.validateSnapshotCount(cloudServer.getWorkspaceId(), getSnapshotCount(vmF2CSnapshots));
            // The task runs after this method has returned and outside its transaction. Its audit
            // entry passes null as the user, while the synchronous snapshot methods pass the
            // session user.
            commonThreadPool.addTask(() -> {
                try {
                    orderService.saveServerOperationLog(cloudServerId, "开始: " + "创建快照 " + name, true);
                    params.put("name", name);
                    params.put("description", request.getDescription());
                    executePluginMethod(cloudServer, "createSnapshot", params);
                    OperationLogService.log(workspaceService.selectWorkspaceById(cloudServer.getWorkspaceId()), null, cloudServerId, cloudServer.getInstanceName(), F2CEntityType.VIRTUALMACHINE.name(), "新建", "创建快照");
                    orderService.saveServerOperationLog(cloudServerId, "结束: " + "创建快照 " + name, true);
                } catch (Exception e1) {
                    orderService.saveServerOperationLog(cloudServerId, "异常: " + "创建快照 " + ExceptionUtil.getExceptionMsg(e1), false);
                    LogUtil.error(e1);
                }
            });
            return true;
        } catch (Exception e) {
            LogUtil.error(e);
            throw e;
        }
    }

    /**
     * Counts every node of a snapshot tree recursively. Two top-level snapshots where one has two
     * children give 1 + (1 + 2) = 4: the first adds 1 plus its two children, the second adds 1. A
     * null or empty list counts as zero.
     */
    private int getSnapshotCount(List<F2CSnapshot> snapshots) {
        if (!CollectionUtils.isEmpty(snapshots)) {
            int count = 0;
            for (F2CSnapshot snapshot : snapshots) {
                count = count + 1 + getSnapshotCount(snapshot.getChildren());
            }
            return count;
        }
        return 0;
    }

    /**
     * Synchronous, unlike createSnapshot: validates instance uuid, name and snapshot id, checks
     * ownership, calls the plugin and returns its result. Failures write an error operation log
     * entry and are rethrown. The name only appears in log text; the plugin gets just snapshotId.
     */
    public Object deleteSnapshot(SnapshotDeleteRequest request) throws Exception {
        String instanceUuid = request.getInstanceUuid();
        if (StringUtils.isEmpty(instanceUuid)) {
            throw new Exception("实例 ID 不能为空");
        }
        String name = request.getName();
        if (StringUtils.isEmpty(name)) {
            throw new Exception("快照名称不能为空");
        }
        String snapshotId = request.getSnapshotId();
        if (StringUtils.isEmpty(snapshotId)) {
            throw new Exception("快照 ID 不能为空");
        }
        CloudServer cloudServer = this.getByInstanceUuid(instanceUuid, request.getAccountId());
        String cloudServerId = cloudServer.getId();
        checkOwner(cloudServerId);
        String operation = "删除快照";
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("snapshotId", snapshotId);
            orderService.saveServerOperationLog(cloudServerId, "开始: " + operation + "," + request.getName(), true);
            Object result = executePluginMethod(cloudServer, "deleteSnapshot", params);
            OperationLogService.log(workspaceService.selectWorkspaceById(cloudServer.getWorkspaceId()), SessionUtils.getUser(), cloudServerId, cloudServer.getInstanceName(), F2CEntityType.VIRTUALMACHINE.name(), "删除", operation);
            orderService.saveServerOperationLog(cloudServerId, "结束: " + operation + "," + request.getName(), true);
            return result;
        } catch (Exception e) {
            orderService.saveServerOperationLog(cloudServerId, "异常: " + operation + ", " + ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error(e);
            throw e;
        }
    }

    /**
     * Same flow as deleteSnapshot, calling revertToSnapshot; only snapshotId reaches the plugin.
     */
    public Object revertToSnapshot(SnapshotRevertRequest request) throws Exception {
        String instanceUuid = request.getInstanceUuid();
        if (StringUtils.isEmpty(instanceUuid)) {
            throw new Exception("实例uuid不能为空");
        }
        String name = request.getName();
        if (StringUtils.isEmpty(name)) {
            throw new Exception("快照名称不能为空");
        }
        String snapshotId = request.getSnapshotId();
        if (StringUtils.isEmpty(snapshotId)) {
            throw new Exception("快照ID不能为空");
        }
        String operation = "恢复快照";
        CloudServer cloudServer = this.getByInstanceUuid(instanceUuid, request.getAccountId());
        String cloudServerId = cloudServer.getId();
        checkOwner(cloudServerId);
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("snapshotId", snapshotId);
            orderService.saveServerOperationLog(cloudServerId, "开始: " + operation + " " + name, true);
            Object result = executePluginMethod(cloudServer, "revertToSnapshot", params);
            OperationLogService.log(workspaceService.selectWorkspaceById(cloudServer.getWorkspaceId()), SessionUtils.getUser(), cloudServerId, cloudServer.getInstanceName(), F2CEntityType.VIRTUALMACHINE.name(), "恢复", operation);
            orderService.saveServerOperationLog(cloudServerId, "结束: " + operation + " " + name, true);
            return result;
        } catch (Exception e) {
            orderService.saveServerOperationLog(cloudServerId, "异常: " + operation + " " + ExceptionUtil.getExceptionMsg(e), false);
            LogUtil.error(e);
            throw e;
        }
    }

    /**
     * Applies the tag filter before searching: when tags are given but no server carries any of
     * them, an empty list is returned at once instead of searching without the id filter.
     */
    public List<VmCloudServerDTO> getVmCloudServers(CloudServerRequestDTO cloudServerRequest) {

        List<VmCloudServerDTO> cloudServerDTOS = new ArrayList<>();
        List<String> tags = cloudServerRequest.getTags();
        if (tags != null && tags.size() > 0) {
            List<String> cloudServerIds = getCloudServerIdsByTags(tags);
            if (cloudServerIds == null || cloudServerIds.size() == 0) {
                return cloudServerDTOS;
            }
            cloudServerRequest.setServerIds(cloudServerIds);
        }
        return search(cloudServerRequest);
    }

    /**
     * Builds an Excel sheet of the servers the caller may see. params are copied onto a
     * CloudServerRequestDTO by property name and the permission filter is applied. Each server
     * becomes one row with one cell per requested column, in column order, and the header row
     * comes from the column values.
     */
    public byte[] exportCloudServers(ExcelExportRequest request) throws Exception {
        Map<String, Object> params = request.getParams();
        CloudServerRequestDTO cloudServerRequest = new CloudServerRequestDTO();
        if (MapUtils.isNotEmpty(params)) {
            BeanUtils.populate(cloudServerRequest, params);
        }
        addPermissionFilter(cloudServerRequest);
        List<ExcelExportRequest.Column> columns = request.getColumns();

        List<VmCloudServerDTO> cloudServerDTOS = getVmCloudServers(cloudServerRequest);
        List<List<Object>> data = cloudServerDTOS.stream().map(server -> {
            return new ArrayList<Object>() {{
                columns.forEach(column -> {
                    try {
                        // Keys naming joined columns map to the DTO's display fields; for example
                        // the account id column shows the account name. Any other key goes through
                        // ExcelExportUtils.underlineToCamelCase, is capitalized and prefixed with
                        // "get", and that getter is called by reflection.
                        switch (column.getKey()) {
                            case "cloud_server.account_id":
                                add(server.getAccountName());
                                break;
                            case "workspace.name":
                                add(server.getWorkspaceName());
                                break;
                            case "cloud_server.region":
                                add(server.getRegion());
                                break;
                            case "cloud_server.zone":
                                add(server.getZone());
                                break;
                            case "organization.name":
                                add(server.getOrganizationName());
                                break;
                            case "cloud_server.create_time":
                                add(server.getCreateTime());
                                break;
                            case "vm_cloud_server.expired_time":
                                add(server.getExpiredTime());
                                break;
                            default:
                                add(MethodUtils.invokeMethod(server, "get" + StringUtils.capitalize(ExcelExportUtils.underlineToCamelCase(column.getKey()))));
                                break;
                        }
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        LogUtil.error("导出 cloud_server excel error: ", ExceptionUtils.getStackTrace(e));
                    }
                });
            }};
        }).collect(Collectors.toList());

        return ExcelExportUtils.exportExcelData("资源详情", request.getColumns().stream().map(column -> column.getValue()).collect(Collectors.toList()), data);
    }

    /**
     * The server must be Running or Stopped and visible in the session workspace and organization.
     * Anything other than exactly one match throws, so deleted and out-of-scope servers are
     * rejected with the same message.
     */
    public void checkOwner(String serverId) {
        String workspaceId = SessionUtils.getWorkspaceId();
        String organizationId = SessionUtils.getOrganizationId();
        CloudServerRequestDTO request = new CloudServerRequestDTO();
        request.setWorkspaceId(workspaceId);
        request.setOrganizationId(organizationId);
        request.setCloudServerId(serverId);
        request.setInstanceStatus(Arrays.asList(ServerConstants.Status.Running.name(), ServerConstants.Status.Stopped.name()));
        List<VmCloudServerDTO> cloudServerDTOS = vmExtCloudServerMapper.search(request);
        if (CollectionUtils.size(cloudServerDTOS) != 1) {
            F2CException.throwException("没有权限执行此操作或资源不存在");
        }
    }

    public List<CloudServer> getServersByOrderItemIdOrderByCreateTime(String orderItemId) {
        return vmExtCloudServerMapper.getServersByOrderItemIdOrderByCreateTime(orderItemId);
    }

    // 计费相关
    public List<BillingItem> selectBillingItems() throws Exception {
        // Builds one hourly billing item per priced server, all stamped with the same billing
        // time. Each item carries a single cumulative usage of quantity 1 at the server's hourly
        // price, the server's tag mappings as billing tags, and resource fields copied from the
        // price row.
        long billingTime = System.currentTimeMillis();

        List<ResourcePriceDTO> resourcePrices = vmExtCloudServerMapper.selectBillingItems();
        List<BillingItem> billingItems = new ArrayList<>();
        for (ResourcePriceDTO resourcePrice : resourcePrices) {
            BillingItem billingItem = new BillingItem();
            billingItem.setOrganizationId(resourcePrice.getOrganizationId());
            billingItem.setWorkspaceId(resourcePrice.getWorkspaceId());

            BillingResource billingResource = new BillingResource();
            // This is the commons-beanutils copyProperties, so the destination comes first and the
            // price row second.
            BeanUtils.copyProperties(billingResource, resourcePrice);
            billingResource.setResourceType("Virtual Machine");
            billingItem.setBillingResource(billingResource);
            billingItem.setBillingRollupType(BillingRollupType.HOURLY);
            billingItem.setBillingTime(billingTime);

            List<BillingUsage> billingUsages = new ArrayList<>();
            BillingUsage billingUsage = new BillingUsage();
            billingUsage.setCumulative(true);
            billingUsage.setUsageCost(resourcePrice.getPrice());
            billingUsage.setUsageDescription("Cost per hour");
            billingUsage.setUsageQuality(BigDecimal.ONE);
            billingUsage.setUsageType("Running Hours");
            billingUsages.add(billingUsage);
            billingItem.setBillingUsages(billingUsages);

            List<BillingTag> billingTags = new ArrayList<>();
            Map<String, String> params = new HashMap<>();
            params.put("resourceId", resourcePrice.getId());
            // A null mapping list leaves the tag list empty rather than null.
            Optional.ofNullable(tagMappingService.selectTagMappings(params)).ifPresent(tagMappings -> {
                for (TagMapping tagMapping : tagMappings) {
                    BillingTag billingTag = new BillingTag();
                    billingTag.setTagKey(tagMapping.getTagKey());
                    billingTag.setTagValueId(tagMapping.getTagValueId());
                    billingTag.setTagMappingId(tagMapping.getId());
                    billingTags.add(billingTag);
                }

            });
            billingItem.setBillingTags(billingTags);
            billingItems.add(billingItem);
        }
        return billingItems;
    }

    // 断开资源与工作空间的关系，将其放入到 root 下
    public void releaseWorkspaceResource(String workspaceId) {
        // Moves every server of the workspace to the "root" workspace in one update; only
        // workspaceId and updateTime change.
        CloudServer record = new CloudServer();
        record.setWorkspaceId("root");
        record.setUpdateTime(System.currentTimeMillis());
        CloudServerExample example = new CloudServerExample();
        example.createCriteria().andWorkspaceIdEqualTo(workspaceId);
        cloudServerMapper.updateByExampleSelective(record, example);
    }

    /**
     * Saves a trimmed remark. An unknown server id does nothing. For vsphere accounts the remark
     * is pushed to the cloud first, and a failure there throws before the local row changes, so
     * the two sides stay the same.
     */
    public void saveServerRemark(String serverId, String remark) {
        CloudServer record = new CloudServer();
        record.setId(serverId);
        record.setRemark(StringUtils.trim(remark));

        CloudServer cloudServer = this.getCloudServerById(serverId);
        if (cloudServer == null) {
            return;
        }

        CloudAccount account = cloudAccountMapper.selectByPrimaryKey(cloudServer.getAccountId());
        if (account != null && StringUtils.equals(account.getPluginName(), "bralelor-vsphere-plugin")) {
            JSONObject remarkParams = new JSONObject();
            remarkParams.put("instanceId", cloudServer.getInstanceId());
            remarkParams.put("remark", record.getRemark());
            try {
                pluginUtilService.invokeCustomMethod(cloudServer.getAccountId(), "resetVmRemark", remarkParams);
            } catch (Exception e) {
                LogUtil.error("更新云端备注失败", e);
                F2CException.throwException("更新云端备注失败:" + e.getMessage());
            }
        }

        // Only id and remark are set on record, so the selective update leaves every other column
        // alone.
        cloudServerMapper.updateByPrimaryKeySelective(record);
    }

    /**
     * Changes a server's expiry date, which must be set and not in the past. A server without a
     * vm_cloud_server row gets one inserted at once, whatever the role. An admin updates directly.
     * Other users need an approval order only when extending an existing date; shortening it is
     * applied at once. Returns true when applied, false when an order was created instead.
     */
    public boolean updateExpiredTime(String serverId, ExpiredTimeRequest expiredTimeRequest) throws Exception {
        try {
            String operation = "虚拟机到期时间修改";
            Long requestExpiredTime = expiredTimeRequest.getExpiredTime();
            if (requestExpiredTime == null) {
                throw new Exception("日期选择不能为空");
            }

            if (requestExpiredTime < System.currentTimeMillis()) {
                throw new Exception("日期选择必选大于当前日期");
            }
            CloudServer cloudServer = this.get(serverId);
            VmCloudServer vmCloudServer = vmCloudServerMapper.selectByPrimaryKey(serverId);

            if (vmCloudServer == null) {//无扩展记录时新建
                vmCloudServer = new VmCloudServer();
                vmCloudServer.setCloudServerId(serverId);
                vmCloudServer.setExpiredTime(requestExpiredTime);
                String beforeChange = "永不到期";
                orderService.saveServerOperationLog(serverId, "开始: " + "更新虚拟机: " + cloudServer.getInstanceName(), true);
                String afterChange = DateFormatUtils.format(requestExpiredTime, "yyyy-MM-dd");
                vmCloudServerMapper.insert(vmCloudServer);
                orderService.saveServerOperationLog(serverId, "结束: " + operation + ", 变更前: " + beforeChange + ", " + "变更后: " + afterChange, true);
                OperationLogService.log(cloudServer, "更新", "虚拟机到期时间");
                return true;
            }

            Long currentExpiredTime = vmCloudServer.getExpiredTime();

            if (roleCommonService.isAdmin()) {
                updateExpiredTime(serverId, operation, requestExpiredTime, cloudServer, vmCloudServer, currentExpiredTime);
                return true;
            } else {//非管理员延长到期时间需提交订单审批
                ResourceUpdateDTO resourceUpdateDTO = new ResourceUpdateDTO();
                // The order carries the current row and the requested change as JSON text along
                // with the reason.
                resourceUpdateDTO.setCurrentText(JSON.toJSONString(vmCloudServer));
                resourceUpdateDTO.setUpdatedText(JSON.toJSONString(expiredTimeRequest));
                resourceUpdateDTO.setDescription(expiredTimeRequest.getDescription());
                // Example: current expiry ten days ahead and request thirty days ahead means a
                // reason is required, an order is created and false is returned. A request five
                // days ahead is written immediately. A row with no expiry yet is also updated
                // directly.
                if (currentExpiredTime != null && currentExpiredTime < requestExpiredTime) {
                    if (StringUtils.isBlank(expiredTimeRequest.getDescription())) {
                        throw new Exception("修改原因不能为空");
                    }
                    String applyUser = SessionUtils.getUser().getId();
                    orderService.createExpiredTimeUpdateOrder(serverId, applyUser, resourceUpdateDTO);
                    return false;
                } else {
                    updateExpiredTime(serverId, operation, requestExpiredTime, cloudServer, vmCloudServer, currentExpiredTime);
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.error("update server expire time, serverId: " + serverId, e);
            throw e;
        }
    }

    /**
     * Shared write path: formats old and new dates as yyyy-MM-dd for the log, showing "永不到期" when
     * there was no expiry, and writes only non-null fields of the row.
     */
    private void updateExpiredTime(String serverId, String operation, Long requestExpiredTime, CloudServer cloudServer, VmCloudServer vmCloudServer, Long currentExpiredTime) {
        String beforeChange = "永不到期";
        if (currentExpiredTime != null) {
            beforeChange = DateFormatUtils.format(currentExpiredTime, "yyyy-MM-dd");
        }
        orderService.saveServerOperationLog(serverId, "开始: " + "更新虚拟机: " + cloudServer.getInstanceName(), true);
        String afterChange = DateFormatUtils.format(requestExpiredTime, "yyyy-MM-dd");
        vmCloudServer.setExpiredTime(requestExpiredTime);
        vmCloudServerMapper.updateByPrimaryKeySelective(vmCloudServer);
        orderService.saveServerOperationLog(serverId, "结束: " + operation + ", 变更前: " + beforeChange + ", " + "变更后: " + afterChange, true);
        OperationLogService.log(cloudServer, "更新", "虚拟机到期时间");
    }

    /**
     * Writes the expiry straight through the mapper, without the checks, orders or logs of
     * updateExpiredTime.
     */
    public void updateServerExpiredTime(VmCloudServer cloudServer) {
        vmExtCloudServerMapper.updateServerExpiredTime(cloudServer.getCloudServerId(), cloudServer.getExpiredTime());
    }

    public List<VmCloudServerDTO> getExpiredServer() {
        return vmExtCloudServerMapper.getExpiredVmCloudServer(System.currentTimeMillis());
    }

    /**
     * Matches by provider instance id rather than uuid and may return several live rows.
     */
    public List<CloudServer> getByInstanceId(String accountId, String instanceId) {
        CloudServerExample example = new CloudServerExample();
        example.createCriteria().andAccountIdEqualTo(accountId).andInstanceIdEqualTo(instanceId).andInstanceStatusNotEqualTo(ResourceConstants.ServerStatus.Deleted.name());
        return cloudServerMapper.selectByExample(example);
    }

    /**
     * Asks the message bus service for a console connection URL. The msgbus.url property must be
     * set; getJmsConnectUrl/, the server id and the session user id are appended to it directly,
     * so the property needs its own trailing slash. Any failure returns null.
     */
    public Object getJmsUrlById(String serverId) {
        String url = environment.getProperty("msgbus.url");
        if (StringUtils.isBlank(url))
            F2CException.throwException("请设置对应的msgbug url");
        try {
            String msgbusUrl = url + "getJmsConnectUrl/";
            String requestUrl = msgbusUrl + serverId + "/" + SessionUtils.getUser().getId();
            LogUtil.info("------>>>> the msgbusUrl is " + requestUrl);
            String resultStr = HttpClientUtil.get(requestUrl, null);
            LogUtil.info("------>>>> the msgbusUrl response " + resultStr);
            return JSONObject.parseObject(resultStr);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ids of the servers in a cluster, reduced by getAvailableServers to Running or Stopped ones.
     */
    public List<VmCloudServerDTO> getServerIdsByClusterId(String clusterId) {
        VmCloudServerExample example = new VmCloudServerExample();
        example.createCriteria().andAppClusterEqualTo(clusterId);
        List<VmCloudServer> vmCloudServers = vmCloudServerMapper.selectByExample(example);
        List<String> ids = vmCloudServers.stream().map(VmCloudServer::getCloudServerId).collect(Collectors.toList());
        return getAvailableServers(ids);
    }

    public List<VmCloudServerDTO> getAvailableServers(List<String> ids) {
        CloudServerRequestDTO request = new CloudServerRequestDTO();
        request.setIds(ids);
        request.setInstanceStatus(Arrays.asList(ResourceConstants.ServerStatus.Running.name(), ResourceConstants.ServerStatus.Stopped.name()));
        return vmExtCloudServerMapper.search(request);
    }

    /**
     * Moves the server's workspace tag to workspaceId. It first removes the mapping between the
     * server and the tag value named after its currently stored workspace, then, unless the target
     * is "root", maps it to the tag value named after the target workspace, with the organization
     * id as tag key. Only the first matching tag value is used each time.
     */
    public void generateServerTags(String workspaceId, String id) throws Exception {
        CloudServer server = this.getCloudServerById(id);
        if (server != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("resourceId", id);
            HashMap<String, Object> query = new HashMap<>();
            query.put("tagValue", server.getWorkspaceId());
            List<TagValue> values = vmTagService.selectTagValues(query);
            if (values != null && values.size() > 0) {
                params.put("tagValueId", values.get(0).getId());
                List<TagMapping> tagMappings = tagMappingService.selectTagMappings(params);
                if (tagMappings != null && tagMappings.size() > 0) {
                    tagMappingService.deleteTagMappings(tagMappings);
                }
            }
        }

        // Moving to "root" only removes the old tag and adds none.
        if (StringUtils.equals(workspaceId, "root")) {
            return;
        }

        // An unknown workspace throws; inside saveServer that is only logged.
        Workspace workspace = workspaceService.getWorkSpace(workspaceId);
        if (workspace == null) {
            throw new RuntimeException("工作空间无效");
        }
        TagMapping saveTagMapping = new TagMapping();
        saveTagMapping.setResourceId(id);
        saveTagMapping.setResourceType(ResourceTypeConstants.VIRTUALMACHINE.name());
        saveTagMapping.setTagKey(workspace.getOrganizationId());
        Map<String, Object> params = new HashMap<String, Object>(1) {{
            put("tagValue", workspaceId);
        }};
        List<TagValue> tagValues = vmTagService.selectTagValues(params);
        if (tagValues != null) {
            // When no tag value exists yet, createWorkspaceTag is handed the same empty list. The
            // size is read again afterwards, so a mapping is saved only if that call added an
            // entry to it.
            if (tagValues.size() < 1) {
                orderService.createWorkspaceTag(tagValues, workspaceId, workspace.getOrganizationId());
            }
            if (tagValues.size() > 0) {
                saveTagMapping.setTagValueId(tagValues.get(0).getId());
                tagMappingService.saveTagMappingBatch(saveTagMapping);
            }
        }
    }

    /**
     * The argument is the cloud server's primary key; it is also sent to the plugin as "location".
     */
    public Object getVmNetworks(String vmName) throws Exception {
        JSONObject params = new JSONObject();
        params.put("location", vmName);
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(vmName);
        return pluginUtilService.invokeCustomMethod(cloudServer.getAccountId(), "getVmNetworks", params);
    }

    /**
     * Queues one clone task per entry and returns the start message at once. Each task gets the
     * entry's fields as JSON, its network wrapped in a one-element array, and its list position as
     * "index"; the template server's account picks the plugin. Failures are logged per clone and
     * never reach the caller.
     */
    public String startBatchClone(List<CloudServerCloneDTO> vms) {
        try {
            LogUtil.info("start clone vms");
            int len = vms.size();
            for (int i = 0; i < len; i++) {
                CloudServerCloneDTO vm = vms.get(i);
                // The loop index is copied into an effectively final variable so the lambda can
                // capture it.
                Integer index = i;
                String vmId = vm.getTemplateId();
                LogUtil.info("start clone vm:" + vmId);
                JSONObject params = (JSONObject) JSONObject.toJSON(vm);
                params.put("network", new String[]{vm.getNetwork()});
                CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(vmId);
                cloudServerOperationThreadPool.addTask(() -> {
                    params.put("index", index);
                    try {
                        LogUtil.info("in try clone vm:" + vmId);
                        pluginUtilService.invokeCustomMethod(cloudServer.getAccountId(), "cloneVm", params);
                        LogUtil.info("end invoke clone vm:" + vmId);
                    } catch (Exception e1) {
                        LogUtil.error(String.format("克隆虚拟机异常， %s", e1.getMessage()), e1);
                    }
                });
            }
            LogUtil.info("end clone vms");
            return "任务已开始执行！";
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Always goes through a clone order; users whose parent role is ADMIN get a message pointing
     * to the order page.
     */
    public String batchClone(CloudServerCloneRequest request) {
        orderService.createVmCloneOrder(request);
        if (SessionUtils.getUser().getParentRoleId().equals(RoleConstants.Id.ADMIN.name()))
            return "提交成功，请到订单页面查看进度！";
        else
            return "提交成功！";
    }


    /**
     * Looks up cluster networks by the server's instance name under its account.
     */
    public Object getClusterNetworksByVmName(String vmId) throws Exception {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(vmId);
        cloudServer.getHost();
        cloudServer.getRegion();
        return pluginUtilService.getClusterNetworksByVmName(cloudServer.getInstanceName(), cloudServer.getAccountId());
    }

    /**
     * Passes an empty extParams map and returns the plugin result as text.
     */
    public String getRemoteConsoleUrl(String serverId) throws Exception {
        CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
        return executePluginMethod(cloudServer, "getRemoteConsoleUrl", new HashMap<>()).toString();
    }

    /**
     * 获取虚拟机的所有字段属性
     * @return List<JSONObject>
     */
    public List<JSONObject> getCloudServerAttr() {
        // Wraps getClassAttr so any failure surfaces as an F2CException.
        List<JSONObject> attrList = new ArrayList<>();
        //使用反射获取所有注解中存在 ApiModelProperty 值的字段
        try {
            attrList = getClassAttr();
        } catch (Exception e) {
            F2CException.throwException(e.getMessage());
        }

        return attrList;
    }

    /**
     * Lists the DTO fields, inherited ones included, that can be chosen as server attributes: each
     * field with a non-blank ApiModelProperty value not containing "ID" becomes {name: label,
     * value: field name}. serialVersionUID, productIcon and instanceUuid are always left out.
     */
    public List<JSONObject> getClassAttr(){
        Set<String> expectField = new HashSet<String>(){{
            add("serialVersionUID");
            add("productIcon");
            add("instanceUuid");
        }};
        List<JSONObject> attrList = new ArrayList<>();
        Field[] allFields = FieldUtils.getAllFields(VmCloudServerDTO.class);

        for (Field field : allFields) {
            if (!expectField.contains(field.getName())) {
                boolean hasAnnotation = field.isAnnotationPresent(ApiModelProperty.class);
                JSONObject jsonObject = new JSONObject();
                if (hasAnnotation) {
                    ApiModelProperty annotation = field.getAnnotation(ApiModelProperty.class);
                    String value = annotation.value();
                    // A field labelled "Account ID" is dropped, while one with a plain descriptive
                    // label is offered.
                    if (!StringUtils.isBlank(value) && !value.contains("ID")) {
                        jsonObject.put("name", value);
                        jsonObject.put("value", field.getName());

                        attrList.add(jsonObject);
                    }
                }
            }
        }
        return attrList;
    }

    /**
     * 自动添加标签
     * @param autoTagRequest
     */
    public void autoTags(AutoTagRequest autoTagRequest) {
        // Entry point for bulk tagging. Validates the request, creates the tag key first when
        // tagType is custom, then either copies a server property into the tag (serverAttr) or
        // runs a script on each server and tags it with the output. Scope "account" limits servers
        // to one cloud account; any other scope adds no account filter.
        String tagType = autoTagRequest.getTagType();
        String tagKey = autoTagRequest.getTagKey();
        String tagAlias = autoTagRequest.getTagAlias();
        String tagScope = autoTagRequest.getTagScope();
        String account = autoTagRequest.getAccount();
        String tagValueType = autoTagRequest.getTagValueType();
        String serverAttr = autoTagRequest.getServerAttr();

        CheckUtils.checkBlankWithExcetion(tagType, "标签类型");
        CheckUtils.checkBlankWithExcetion(tagScope, "范围");
        CheckUtils.checkBlankWithExcetion(tagValueType, "标签值获取类型");

        if (tagType.equalsIgnoreCase("custom")){
            CheckUtils.checkBlankWithExcetion(tagAlias, "标签别名");
            Tag tag = vmTagService.generateTag(tagKey, tagAlias);
            vmTagService.saveTagIfNotExists(tag);
        } else {
            CheckUtils.checkBlankWithExcetion(tagKey, "标签Key");
        }

        // 构造虚拟机查询条件
        CloudServerRequestDTO cloudServerRequestDTO = new CloudServerRequestDTO();
        if (tagScope.equalsIgnoreCase("account")){
            CheckUtils.checkBlankWithExcetion(account, "云账号");
            cloudServerRequestDTO.setAccountId(account);
        }

        // Attribute tagging considers Running and Stopped servers and runs synchronously; an empty
        // result throws.
        if (tagValueType.equalsIgnoreCase("serverAttr")) {
            CheckUtils.checkBlankWithExcetion(serverAttr, "虚机属性");
            cloudServerRequestDTO.setInstanceStatus(new ArrayList<String>(){{
                add(ResourceConstants.ServerStatus.Running.name());
                add(ResourceConstants.ServerStatus.Stopped.name());
            }});
            List<VmCloudServerDTO> cloudServerDTOS = this.search(cloudServerRequestDTO);
            if (cloudServerDTOS.size() == 0){
                throw new RuntimeException("没有运行中的虚拟机！");
            }
            tagByServerAttrs(cloudServerDTOS, tagKey, serverAttr);
        } else {
            // 参数校验
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getOs(), "系统");
            // An osVersion of "[]" is turned into null for the check, so an empty selection is
            // rejected like a blank one.
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getOsVersion(), "系统版本");
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getOsVersion().equals("[]") ? null : "OK", "系统版本");
            CheckUtils.checkNullWithExcetion(autoTagRequest.getMiddleware(), "脚本");
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getScript(), "脚本内容");
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getProgramPath(), "执行路径");
            CheckUtils.checkBlankWithExcetion(autoTagRequest.getMiddleware().getScriptType(), "脚本类型");
            CheckUtils.checkNullWithExcetion(autoTagRequest.getMiddleware().getTimeout(), "超时时间不能为空");

            // Windows servers are matched with a LIKE on "%win%" in the OS field and Linux as the
            // negation of that; any other OS value adds no OS filter. Only Running servers are
            // used for scripts.
            if (autoTagRequest.getMiddleware().getOs().equalsIgnoreCase("Windows")) {
                cloudServerRequestDTO.setOs("%win%");
            } else if (autoTagRequest.getMiddleware().getOs().equalsIgnoreCase("Linux")) {
                cloudServerRequestDTO.setNotLikeOs("%win%");
            }
            cloudServerRequestDTO.setInstanceStatus(new ArrayList<String>(){{
                add(ResourceConstants.ServerStatus.Running.name());
            }});
            List<VmCloudServerDTO> cloudServerDTOS = this.search(cloudServerRequestDTO);
            if (cloudServerDTOS.size() == 0){
                throw new RuntimeException("所选系统版本没有运行中的虚拟机！");
            }
            tagByScriptResult(cloudServerDTOS, tagKey, autoTagRequest.getMiddleware());
        }
    }

    /**
     * Reads one property per server through its getter: serverAttr "instanceName" calls
     * getInstanceName. A null or blank value records a WARNING task and skips the server; an
     * exception records an ERROR task and the loop goes on. After all servers, one
     * RuntimeException reports any failure. All task records share one timestamp taken before the
     * loop.
     */
    private void tagByServerAttrs(List<VmCloudServerDTO> cloudServerDTOS, String tagKey, String serverAttr) {
        boolean allSuccess = true;
        Date date = Calendar.getInstance().getTime();
        for (VmCloudServerDTO cloudServerDTO : cloudServerDTOS){
            String filedName = serverAttr.substring(1);
            char firstChar = serverAttr.charAt(0);
            try{
                Object value = MethodUtils.invokeMethod(cloudServerDTO, "get" + String.valueOf(firstChar).toUpperCase() + filedName);
                if (value == null || StringUtils.isBlank(value.toString())) {
                    serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.WARNING.name(), "serverAttr", String.format("%s : %s", serverAttr, "空"), "跳过，值为空", date);
                    continue;
                }
                vmTagService.saveCloudServerTag(cloudServerDTO.getId(), tagKey, value.toString(), value.toString());
                serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.FINISHED.name(), "serverAttr", String.format("%s : %s", serverAttr, value), "成功", date);
            } catch (Exception e) {
                allSuccess = false;
                // The ERROR record shows "空" as the value because none was read.
                serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.ERROR.name(), "serverAttr", String.format("%s : %s", serverAttr, "空"), "异常 " + e.getMessage(), date);
                LogUtil.error(String.format("打标签任务出错，错误：%s", e.getMessage()), e);
            }
        }

        if (!allSuccess){
            throw new RuntimeException("存在执行失败任务，请前往执行记录页面查看！");
        }
    }

    /**
     * Runs the script on each server in the pool and returns before any finish. The tag value is
     * the text after the last newline of stdout, so "x\nLinux" gives "Linux"; empty output records
     * a WARNING and an exception an ERROR task. Nothing is rethrown to the caller.
     */
    private void tagByScriptResult(List<VmCloudServerDTO> cloudServerDTOS, String tagKey, Middleware middleware) {
        Date date = Calendar.getInstance().getTime();
        for (VmCloudServerDTO cloudServerDTO : cloudServerDTOS){
            cloudServerOperationThreadPool.addTask(() -> {
                try{
                    AnsibleResult result = executeCmdForCloudServer(cloudServerDTO, middleware);
                    String stdout = result.getStdout();
                    if (stdout == null || StringUtils.isBlank(stdout)) {
                        serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.WARNING.name(), "shell", result.getScriptContent(), "跳过，执行结果为空！" + result.getMsg(), date);
                        return;
                    }
                    // lastIndexOf returns -1 when there is no newline, so single-line output is
                    // used whole: "Linux" gives "Linux".
                    int subIndex = stdout.lastIndexOf("\n");
                    String value = stdout.substring(subIndex + 1);
                    vmTagService.saveCloudServerTag(cloudServerDTO.getId(), tagKey, value, value);
                    serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.FINISHED.name(), "shell", result.getScriptContent(), "成功，执行结果：" + value, date);
                } catch (Exception e) {
                    serverTagTaskService.saveServerTagTask(cloudServerDTO.getId(), OrderConstants.Status.ERROR.name(), "shell", middleware.getScript(), "异常 " + e.getMessage(), date);
                }
            });
        }
    }

    /**
     * Tests reachability by running "echo hello" with a timeout argument of 5000. The management
     * IP is required; a missing or zero port defaults to 3389 when the OS contains "win" and 22
     * otherwise. Returns false on a failed run or an exception, and throws only when no usable
     * credential exists.
     */
    public boolean validateServerConnect(CloudServerDTO cloudServerDTO) {
        ScriptRunRequest scriptRunRequest = new ScriptRunRequest();
        String managementIp = cloudServerDTO.getManagementIp();
        if (StringUtils.isBlank(managementIp)){
            throw new RuntimeException("无法获取虚拟机管理信息，请检查管理信息设置！");
        }
        String module = "shell";
        String path = "/bin/bash";
        Integer port = cloudServerDTO.getManagementPort();
        if (port == null || port == 0){
            if (StringUtils.containsIgnoreCase(cloudServerDTO.getOs(), "win")){
                port = 3389;
            } else {
                port = 22;
                scriptRunRequest.withModule("shell").withExecutePath("/bin/bash");
            }
        }
        List<CloudServerCredential> credentials = getCloudServerCredentials(cloudServerDTO.getId());
        scriptRunRequest.withModule(module)
                .withIp(managementIp)
                .withExecutePath(path)
                .withPort(port)
                .withCredentialType(CloudServerCredentialType.PASSWORD)
                .withContent("echo hello");
        // Credentials are applied in list order and each usable one overrides the previous: a row
        // with a secret key switches to KEY, a row with both username and password switches to
        // PASSWORD. Rows with neither are ignored.
        for (CloudServerCredential credential : credentials) {
            if (StringUtils.isNotBlank(credential.getSecretKey())) {
                scriptRunRequest.withCredential(credential.getSecretKey()).withCredentialType(CloudServerCredentialType.KEY);
                continue;
            } else {
                if (!StringUtils.isBlank(credential.getUsername()) && !StringUtils.isBlank(credential.getPassword())) {
                    scriptRunRequest.withCredential(credential.getPassword())
                            .withUsername(credential.getUsername()).withCredentialType(CloudServerCredentialType.PASSWORD);
                    continue;
                }
            }
        }

        // With no usable credential the request has none, so this throws before contacting the
        // server.
        if (StringUtils.isBlank(scriptRunRequest.getCredential())){
            throw new RuntimeException("无法获取虚拟机管理信息，请检查管理信息设置！");
        }
        try{
            AnsibleResult result = AnsibleUtils.execCmd(ansibleService, scriptRunRequest, 5000l);
            result.setScriptContent("echo hello");
            if (result.getSuccess()){
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Runs a middleware script on one server. The module is the lowercased script type and the
     * execution path is the program path; the default port follows the middleware's OS rather than
     * the server's. Credentials are chosen as in validateServerConnect. The result always carries
     * the final script text, and an execution exception becomes a failed result with its message
     * instead of being thrown.
     */
    public AnsibleResult executeCmdForCloudServer(CloudServerDTO cloudServerDTO, Middleware middleware) {
        ScriptRunRequest scriptRunRequest = new ScriptRunRequest();
        String managementIp = cloudServerDTO.getManagementIp();
        if (StringUtils.isBlank(managementIp)){
            throw new RuntimeException("无法获取虚拟机管理信息，请检查管理信息设置！");
        }

        Integer port = cloudServerDTO.getManagementPort();
        if (port == null || port == 0){
            if (StringUtils.containsIgnoreCase(middleware.getOs(), "win")){
                port = 3389;
            } else {
                port = 22;
            }
        }
        List<CloudServerCredential> credentials = getCloudServerCredentials(cloudServerDTO.getId());
        scriptRunRequest.withModule(middleware.getScriptType().toLowerCase())
                .withIp(managementIp)
                .withPort(port)
                .withCredentialType(CloudServerCredentialType.PASSWORD)
                .withExecutePath(middleware.getProgramPath());
        for (CloudServerCredential credential : credentials) {
            if (StringUtils.isNotBlank(credential.getSecretKey())) {
                scriptRunRequest.withCredential(credential.getSecretKey()).withCredentialType(CloudServerCredentialType.KEY);
                continue;
            } else {
                if (!StringUtils.isBlank(credential.getUsername()) && !StringUtils.isBlank(credential.getPassword())) {
                    scriptRunRequest.withCredential(credential.getPassword())
                            .withUsername(credential.getUsername()).withCredentialType(CloudServerCredentialType.PASSWORD);
                    continue;
                }
            }
        }

        if (StringUtils.isBlank(scriptRunRequest.getCredential())){
            throw new RuntimeException("无法获取虚拟机管理信息，请检查管理信息设置！");
        }

        String scriptContent = middleware.getScript();
        // parameter is a JSON array of {key, value, defaultValue}. Each "${{key}}" placeholder is
        // replaced with value, or with defaultValue when value is blank; entries with a blank key
        // or no value at all are skipped and their placeholders stay. Example: script "echo
        // ${{name}}" with {"key":"name","value":"","defaultValue":"x"} becomes "echo x".
        JSONArray parameterList = JSONArray.parseArray(middleware.getParameter());
        if (parameterList != null){
            for(int j = 0;j < parameterList.size(); j++){
                JSONObject parameter = parameterList.getJSONObject(j);
                String key = parameter.getString("key");
                String value = parameter.getString("value");
                String defaultValue = parameter.getString("defaultValue");
                if (StringUtils.isBlank(key)) {
                    LogUtil.getLogger().warn("can't get parameter key: {}", parameter.toJSONString());
                    continue;
                }
                if (StringUtils.isBlank(value)) {
                    if (StringUtils.isNotBlank(defaultValue)) {
                        value = defaultValue;
                    } else {
                        LogUtil.getLogger().warn("can't get parameter value: {}", parameter.toJSONString());
                        continue;
                    }
                }
                // StringUtils.replace replaces every occurrence and leaves the script unchanged
                // when the placeholder is absent.
                scriptContent = StringUtils.replace(scriptContent, "${{" + key + "}}", value);
            }
        }
        scriptRunRequest.withContent(scriptContent);
        AnsibleResult result;
        try{
            // The timeout comes from the middleware's own setting.
            result = AnsibleUtils.execCmd(ansibleService, scriptRunRequest, middleware.getTimeout().longValue());
            result.setScriptContent(scriptContent);
        }catch (Exception e){
            result = new AnsibleResult();
            result.setSuccess(false);
            result.setMsg(e.getMessage());
            result.setScriptContent(scriptContent);
        }
        return result;
    }

    /**
     * Deployment goes through an order rather than running here.
     */
    public void deployMiddleware(DeployMiddlewareRequest deployMiddlewareRequest) {
        orderService.createDeployMiddlewareOrder(deployMiddlewareRequest);
    }

}
