/*
 * Creates and manages virtual-machine orders and their order items for the session user's
 * workspace. It covers new VMs, clones, orchestrated clusters, config, disk and expiry changes,
 * recycling, middleware deployment, and a per-user draft cart. Each create path builds an Order
 * through createOrder and inserts items, reserving names, IPs and resource-pool allocations
 * through VmService and ResourcePoolService. It then checks quota with validateQuota and either
 * starts an approval process in ProcessService or, for admins on some paths, marks the order
 * approved directly. When a create path fails, it calls releasePreHandled for every item id
 * collected so far and rethrows. Reject, retry, cancel and cart clearing undo reservations by
 * releasing IPs, allocations and name checks, and cart items share the synthetic order id
 * "workspaceId+userId" in DRAFT status until submitCart moves them onto a real order.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.FlowTask;
import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.Tag;
import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.server.base.domain.TagMappingExample;
import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.base.mapper.FlowTaskMapper;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;
import com.bralelor.commons.server.base.mapper.TagMappingMapper;
import com.bralelor.commons.server.base.mapper.TagValueMapper;
import com.bralelor.commons.server.constants.DashboardColor;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.DashBoardTextDTO;
import com.bralelor.commons.server.process.ProcessService;
import com.bralelor.commons.server.process.TaskService;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.server.service.RoleCommonService;
import com.bralelor.commons.server.service.TagService;
import com.bralelor.commons.server.service.UserCommonService;
import com.bralelor.commons.server.utils.IDGenerator;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.GlobalConfigurations;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CInstanceSize;
import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.OrchestratorTaskModel;
import com.bralelor.vm.base.domain.OrchestratorTaskRelation;
import com.bralelor.vm.base.domain.Order;
import com.bralelor.vm.base.domain.OrderExample;
import com.bralelor.vm.base.domain.OrderItem;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.OrderItemLog;
import com.bralelor.vm.base.domain.OrderItemLogExample;
import com.bralelor.vm.base.domain.OrderItemResource;
import com.bralelor.vm.base.domain.OrderItemResourceExample;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ProductWithBLOBs;
import com.bralelor.vm.base.domain.VmCloudServer;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;
import com.bralelor.vm.base.mapper.MiddlewareMapper;
import com.bralelor.vm.base.mapper.OrderItemLogMapper;
import com.bralelor.vm.base.mapper.OrderItemMapper;
import com.bralelor.vm.base.mapper.OrderItemResourceMapper;
import com.bralelor.vm.base.mapper.OrderMapper;
import com.bralelor.vm.base.mapper.ResourcePoolTagMapper;
import com.bralelor.vm.base.mapper.VmCloudServerMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.base.mapper.ext.ExtOrderItemMapper;
import com.bralelor.vm.base.mapper.ext.ExtOrderMapper;
import com.bralelor.vm.common.constants.ModelConstants;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.common.constants.ProductConstants;
import com.bralelor.vm.common.constants.ServerConstants;
import com.bralelor.vm.dto.CloudServerCloneDTO;
import com.bralelor.vm.dto.ClusterResourceUpdateDTO;
import com.bralelor.vm.dto.OrchestratorOrderItemDTO;
import com.bralelor.vm.dto.OrderDTO;
import com.bralelor.vm.dto.OrderExtendDataDTO;
import com.bralelor.vm.dto.OrderItemDTO;
import com.bralelor.vm.dto.OrderItemLogDTO;
import com.bralelor.vm.dto.OrderItemVmNameCheckDTO;
import com.bralelor.vm.dto.OrderRequest;
import com.bralelor.vm.dto.ProductDTO;
import com.bralelor.vm.dto.ResourceUpdateDTO;
import com.bralelor.vm.dto.ScriptTaskDTO;
import com.bralelor.vm.dto.ServerTagDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.VmOperationTaskDTO;
import com.bralelor.vm.dto.VmTaskDTO;
import com.bralelor.vm.dto.request.CloudServerCloneRequest;
import com.bralelor.vm.dto.request.DeployMiddlewareRequest;
import com.bralelor.vm.dto.request.OrderApplyRequest;
import com.bralelor.vm.dto.request.OrderEditRequest;
import com.bralelor.vm.dto.request.OrderSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level Transactional gives every public method a Spring transaction, which by default
 * rolls back on unchecked exceptions; methods that declare their own Transactional settings
 * override these.
 */
@Service
@Transactional
public class OrderService {

    /**
     * Falls back to the literal text "null" when the property is absent, and is passed as the
     * module argument to every processService.createProcess call in this class.
     */
    @Value("${spring.application.name:null}")
    private String moduleId;

    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderItemMapper orderItemMapper;
    @Resource
    private RoleCommonService roleCommonService;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private ExtOrderMapper extOrderMapper;
    @Resource
    private TaskService taskService;
    @Resource
    private ProcessService processService;
    @Resource
    private FlowTaskMapper flowTaskMapper;
    @Resource
    private OrderItemLogMapper orderItemLogMapper;
    @Resource
    private UserCommonService userCommonService;
    @Resource
    private ProductService productService;
    @Resource
    private VmTagService vmTagService;
    @Resource
    private QuotaService quotaService;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private PluginService pluginService;
    @Resource
    private ResourceService resourceService;
    @Resource
    private AccountService accountService;
    @Resource
    private OrderItemResourceMapper orderItemResourceMapper;
    @Resource
    private TagValueMapper tagValueMapper;
    @Resource
    private TagMappingMapper tagMappingMapper;
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private VmCloudServerMapper vmCloudServerMapper;
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private VmIpMapper vmIpMapper;
    @Resource
    private ResourcePoolTagMapper resourcePoolTagMapper;
    @Resource
    private MiddlewareMapper middlewareMapper;
    @Resource
    private VmService vmService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private ResourceAllocateService resourceAllocateService;
    @Resource
    private OrchestratorService orchestratorService;
    @Resource
    private TagService tagService;
    @Resource
    private OrderItemSpecService orderItemSepcService;
    @Resource
    private CloudNetworkService cloudNetworkService;
    @Resource
    private ExtOrderItemMapper extOrderItemMapper;
    @Resource
    private ResourcePoolTagService resourcePoolTagService;

    /**
     * Narrows a search request in place by the caller's parent role: extend users get the session
     * workspace, and extend org admins get the session organization. The two checks are
     * independent, so a role matching both gets both filters, and a role matching neither gets no
     * filter; call this before searchOrder.
     */
    public void addPermissionFilter(OrderSearchRequest request) {
        String parentRoleId = SessionUtils.getUser().getParentRoleId();
        if (roleCommonService.isExtendUser(parentRoleId)) {
            String workspaceId = SessionUtils.getWorkspaceId();
            request.setWorkspaceId(workspaceId);
        }
        if (roleCommonService.isExtendOrgAdmin(parentRoleId)) {
            String organizationId = SessionUtils.getOrganizationId();
            request.setOrganizationId(organizationId);
        }

    }

    /**
     * wrapIfMissing turns the id and applicant filters into LIKE patterns, e.g. "vm12" becomes
     * "%vm12%", while a null or empty filter is returned unchanged and so stays absent; the
     * request object itself is modified.
     */
    public List<Order> searchOrder(OrderSearchRequest request) {
        request.setId(StringUtils.wrapIfMissing(request.getId(), "%"));
        request.setApplyUser(StringUtils.wrapIfMissing(request.getApplyUser(), "%"));
        return extOrderMapper.searchOrder(request);
    }

    /**
     * Builds a VM_CLONE order with one order item of count 1 per server in the request, each with
     * exactly one reserved IP and its network resolved from that IP's pool. Admin applicants get
     * the order approved without a process, and everyone else starts a vm_clone process.
     */
    public Order createVmCloneOrder(CloudServerCloneRequest request) {
        // Item ids are recorded before anything is reserved for them, so the catch block can
        // release reservations of every processed item, including the one that failed halfway.
        List<String> orderItemIds = new ArrayList<>();
        try {
            // Passing 0 as start time makes createOrder store 100, because values below 1 are
            // replaced.
            Order order = createOrder(OrderConstants.Type.VM_CLONE, "", 0L);
            String orderId = order.getId();
            List<CloudServerCloneDTO> vms = request.getServers();
            JSONObject customData = new JSONObject();
            // The request's tag items are kept in the order's extendData as JSON under "tagItems",
            // separately from the per-server tags stored in each item's details.
            customData.put("tagItems", request.getTagItems());
            order.setExtendData(customData.toJSONString());
            orderMapper.insertSelective(order);
            for (int i = 0; i < vms.size(); i++) {
                String orderItemId = UUIDUtil.newUUID();
                orderItemIds.add(orderItemId);
                CloudServerCloneDTO vm = vms.get(i);
                // Asks VmService for one IP bound to this item id; any other result size aborts
                // the whole order and sends the flow to the catch block, which releases what was
                // reserved.
                List<VmIp> ips = vmService.parseVmCloneIps(vm, 1, orderItemId);
                if (ips.size() != 1) {
                    throw new RuntimeException(String.format("未获取到正常数量的可用IP [%s]，请联系管理员检查！", vm.getIp()));
                }

                VmIp vmIp = ips.get(0);
                vm.setVmIp(vmIp);
                vm.setIp(vmIp.getIp());
                vm.setMask(vmIp.getMask());
                vm.setGateway(vmIp.getGateway());
                // The network is looked up from the account and the IP pool of the reserved IP, so
                // the clone's network always follows the pool its IP came from.
                vm.setNetwork(cloudNetworkService.getNetworkByVmIp(vm.getAccountId(), vmIp.getIpPoolId()));

                if (vm.getTags() != null) {
                    for (int j = 0; j < vm.getTags().size(); j++) {
                        ServerTagDTO tagDTO = vm.getTags().get(j);
                        // Hidden tags are not chosen by the applicant; their value is copied from
                        // the source template's tag mapping for the same tag key, using the first
                        // mapping returned, and the order fails when no mapping exists or its tag
                        // value row is gone.
                        if (tagDTO.isHidden()) {
                            TagMappingExample tagMappingExample = new TagMappingExample();
                            tagMappingExample.createCriteria().
                                    andTagKeyEqualTo(tagDTO.getTagKey()).
                                    andResourceIdEqualTo(vm.getTemplateId());
                            List<TagMapping> tagMappingList = tagMappingMapper.selectByExample(tagMappingExample);
                            if (tagMappingList.size() == 0) {
                                throw new RuntimeException(String.format("无法获取源机器 %s 的 %s 标签值！请给虚拟机打标签。", vm.getTemplateName(), tagDTO.getTagAlias()));
                            }
                            String tagValueId = tagMappingList.get(0).getTagValueId();
                            TagValue tagValue = tagValueMapper.selectByPrimaryKey(tagValueId);
                            if (tagValue == null) {
                                throw new RuntimeException(String.format("无法获取源机器 %s 的 %s 标签值！请联系管理员检查。", vm.getTemplateName(), tagDTO.getTagAlias()));
                            }

                            tagDTO.setTagValueId(tagValueId);
                            tagDTO.setTagValueAlias(tagValue.getTagValueAlias());
                        }
                    }
                }

                OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
                orderItemWithBLOBs.setId(orderItemId);
                orderItemWithBLOBs.setOrderId(order.getId());
                orderItemWithBLOBs.setProductId(null);
                // The whole clone DTO, including the resolved IP, mask, gateway, network and tag
                // values, is stored as the item's details, while product, tags and custom data
                // stay null for clone items.
                orderItemWithBLOBs.setDetails(JSONObject.toJSONString(vm));
                orderItemWithBLOBs.setTags(null);
                orderItemWithBLOBs.setCustomData(null);
                orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
                orderItemWithBLOBs.setCount(1);
                orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.toString());

                // The name check runs before the item row is inserted, so a duplicate VM name
                // aborts before this item is written; it receives the order and item ids of the
                // new item.
                vmService.checkVmNameExists(vm.getAccountId(), new ArrayList<String>() {{
                    add(vm.getVmName());
                }}, 1, orderId, orderItemId);
                orderItemMapper.insertSelective(orderItemWithBLOBs);
            }
            // 管理员提申请直接通过
            if (SessionUtils.getUser().getParentRoleId().equals(RoleConstants.Id.ADMIN.name())) {
                // The order row already exists with UNCHECKED, so approval is written as a
                // separate selective update that changes only the status.
                Order orderRecord = new Order();
                orderRecord.setId(orderId);
                orderRecord.setStatus(OrderConstants.Status.APPROVED.toString());
                orderMapper.updateByPrimaryKeySelective(orderRecord);
            } else {
                processService.createProcess(ModelConstants.MODEL_ID.vm_clone.name(), order.getProcessId(), order.getApplyUser(), orderId, moduleId);
            }

            // The operation log is written for the order's workspace with the session user as
            // actor.
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机克隆申请", ResourceTypeConstants.VM_ORDER.name(), "克隆", "");
            return order;
        } catch (Exception e) {
            // Releases reservations for every item id gathered so far, then rethrows so the caller
            // sees the original failure.
            for (int i = 0; i < orderItemIds.size(); i++) {
                vmService.releasePreHandled(orderItemIds.get(i));
            }
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }


    /**
     * Builds a CREATE order holding a single order item whose count may exceed 1. The order is
     * inserted first. The product's launch configuration is processed by addAdminProperty into the
     * item details and VM names, and a null result aborts. The names are checked, a resource-pool
     * allocation is made in the session workspace, the item is inserted, quota is validated, specs
     * are saved and a vm_create process is started.
     */
    public Order createVmOrder(OrderApplyRequest orderItemDTO) throws Exception {
        // The item id is created before the try block so that the catch block can release
        // reservations under this id even when failure happens before the item row exists.
        String orderItemId = UUIDUtil.newUUID();
        try {
            List<OrderApplyRequest.OrderTagMapping> mappings = orderItemDTO.getTagMappings();
            ProductDTO product = orderItemDTO.getProduct();
            Order order = createOrder(OrderConstants.Type.CREATE, orderItemDTO.getDescription(), orderItemDTO.getStartTime());
            orderMapper.insertSelective(order);
            // Receives the product id, new order and item ids, the submitted launch configuration,
            // the machine count and the tag mappings; the returned DTO supplies both the final
            // details and the VM names to check.
            OrderItemVmNameCheckDTO productMixinDTO = productService.addAdminProperty(product.getId(), order.getId(), orderItemId, product.getLaunchConfiguration(), orderItemDTO.getCount(), mappings);
            if (productMixinDTO == null) {
                F2CException.throwException("解析产品配置失败");
            }
            String details = productMixinDTO.getLaunchConfiguration();

            OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
            orderItemWithBLOBs.setId(orderItemId);
            orderItemWithBLOBs.setOrderId(order.getId());
            orderItemWithBLOBs.setProductId(product.getId());
            orderItemWithBLOBs.setDetails(details);
            orderItemWithBLOBs.setTags(JSON.toJSONString(mappings));
            orderItemWithBLOBs.setCustomData(JSONObject.toJSONString(orderItemDTO.getCustomData()));
            orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
            orderItemWithBLOBs.setCount(orderItemDTO.getCount());
            orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.toString());
            // Names are checked against the processed launch configuration parsed as a JSON array,
            // with the requested count and the new order and item ids.
            vmService.checkVmNameExists(JSON.parseArray(productMixinDTO.getLaunchConfiguration()), productMixinDTO.getVmNames(), orderItemDTO.getCount(), order.getId(), orderItemId);
            // Allocation runs on the item object before it is inserted, in the workspace taken
            // from the session.
            resourcePoolService.allocateResource(orderItemWithBLOBs, workspaceService.selectWorkspaceById(SessionUtils.getWorkspaceId()));
            orderItemMapper.insertSelective(orderItemWithBLOBs);
            // Quota is validated after the insert; a failure throws into the catch block, which
            // releases the reservations made under this item id.
            validateQuota(order, orderItemWithBLOBs);
            orderItemSepcService.saveOrderItemSpecs(order, orderItemWithBLOBs);
            createProcess(order.getProcessId(), order.getId(), order.getApplyUser());
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机申请", ResourceTypeConstants.VM_ORDER.name(), "新建", "");
            return order;
        } catch (Exception e) {
            vmService.releasePreHandled(orderItemId);
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 创建组织-工作空间标签
     *
     * @param list
     * @param workspaceId
     * @param orgzinationId
     */
    public void createWorkspaceTag(List<TagValue> list, String workspaceId, String orgzinationId) {
        // The tag value uses the organization id as tag key and the workspace id as value; it is
        // saved only when the workspace exists, and its alias is the workspace name.
        TagValue value = new TagValue();
        value.setTagKey(orgzinationId);
        value.setTagValue(workspaceId);
        Workspace workspace = workspaceService.getWorkSpace(workspaceId);
        if (workspace != null) {
            value.setTagValueAlias(workspace.getName());
            tagService.saveTagValue(value);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("tagKey", orgzinationId);
        // A tag for the organization is created only when no tag with that key exists yet and the
        // organization row is found; it is enabled, aliased with the organization name and typed
        // SYSTEM.
        List<Tag> tags = tagService.selectTags(params);
        if (tags == null || tags.size() < 1) {
            Tag tag = new Tag();
            Organization organization = organizationMapper.selectByPrimaryKey(orgzinationId);
            if (organization != null) {
                tag.setTagKey(organization.getId());
                tag.setEnable(true);
                tag.setTagAlias(organization.getName());
                tag.setTagType("SYSTEM");
                tagService.saveTag(tag);
            }
        }
        // 工作空间生效的标签
        if (list != null) {
            // The value is appended even when the workspace was not found, in which case it was
            // never saved and has no alias.
            list.add(value);
        }
    }

    /**
     * Builds a CLUSTER order from an orchestrated product whose launch configuration is a JSON
     * array of task nodes. Start and end nodes are skipped, and every other node is dispatched by
     * serviceId to a save helper that inserts one or more order items and reports each through the
     * callback. After the loop, VM names from all vm_create nodes are checked together, the task
     * graph is validated against the product's relations and saved with the item mapping, and a
     * vm_cluster process is started.
     */
    public Order createClusterOrder(OrderApplyRequest orderItemDTO) throws Exception {
        String orderId = null;
        List<String> orderItemIds = new ArrayList<>();
        try {
            Order order = createOrder(OrderConstants.Type.CLUSTER, orderItemDTO.getDescription(), orderItemDTO.getStartTime());
            orderId = order.getId();
            OrderExtendDataDTO orderExtendDataDTO = new OrderExtendDataDTO();
            orderExtendDataDTO.setClusterId(orderItemDTO.getClusterId());
            orderExtendDataDTO.setClusterProductId(orderItemDTO.getProductId());
            orderExtendDataDTO.setClusterDescription(orderItemDTO.getClusterDescription());
            orderExtendDataDTO.setClusterName(orderItemDTO.getClusterName());

            // The product's extendData JSON must be present; its vm_middleware and
            // vm_middleware_version keys become the middleware type and version in the order's
            // extendData, next to the cluster id, product, name and description.
            JSONObject productExtendData = JSONObject.parseObject(orderItemDTO.getProduct().getExtendData());
            orderExtendDataDTO.setMiddlewareType(productExtendData.getString("vm_middleware"));
            orderExtendDataDTO.setMiddlewareVersion(productExtendData.getString("vm_middleware_version"));
            order.setExtendData(JSONObject.toJSONString(orderExtendDataDTO));

            orderMapper.insertSelective(order);
            JSONArray taskList = JSONArray.parseArray(orderItemDTO.getProduct().getLaunchConfiguration());
            // taskId_orderItemIds maps a task node id to all items created for it (update nodes
            // create one item per VM), and orderItemId_task maps each item back to its task model;
            // both are handed to saveProductItemPaths.
            Map<String, List<String>> taskId_orderItemIds = new HashMap<>();
            Map<String, OrchestratorTaskModel> orderItemId_task = new HashMap<>();
            List<OrderItemVmNameCheckDTO> vmNameCheckDTOS = new ArrayList<>();
            for (int i = 0; i < taskList.size(); i++) {
                JSONObject task = taskList.getJSONObject(i);
                // The containsKey guard keeps nodes that lack the flag from reaching the unboxing
                // of a null Boolean.
                if (task.containsKey("start") && task.getBoolean("start")) {
                    continue;
                }
                if (task.containsKey("end") && task.getBoolean("end")) {
                    continue;
                }
                // The callback is the only place items are registered: it appends the item id
                // under its task id, adds it to orderItemIds for rollback in the catch block, and
                // records the task model; helpers call it once per item they create.
                Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function = dto -> {
                    List<String> cur_taskId_orderItemId;
                    if (!taskId_orderItemIds.containsKey(dto.getTaskId())) {
                        cur_taskId_orderItemId = new ArrayList<>();
                        taskId_orderItemIds.put(dto.getTaskId(), cur_taskId_orderItemId);
                    } else {
                        cur_taskId_orderItemId = taskId_orderItemIds.get(dto.getTaskId());
                    }
                    cur_taskId_orderItemId.add(dto.getOrderItemId());
                    orderItemIds.add(dto.getOrderItemId());
                    orderItemId_task.put(dto.getOrderItemId(), dto.getTaskModel());
                    return dto;
                };
                // Each node needs a serviceId, since switching on a null string throws
                // NullPointerException; vm_select and unknown service ids create no item.
                switch (task.getString("serviceId")) {
                    case "vm_create":
                        // Only vm_create nodes produce name-check DTOs, so only their VM names go
                        // through the combined check after the loop.
                        OrderItemVmNameCheckDTO vmNameCheckDTO = saveVmOrderItem(order, task, function);
                        vmNameCheckDTOS.add(vmNameCheckDTO);
                        break;
                    case "execute_script":
                        saveScriptOrderItem(order, OrderConstants.OrderItemType.execute_script.name(), task, orderItemDTO.getProduct(), function);
                        break;
                    case "ops_script":
                        saveScriptOrderItem(order, OrderConstants.OrderItemType.ops_script.name(), task, orderItemDTO.getProduct(), function);
                        break;
                    case "vm_update":
                        saveVmUpdateItem(order, task, function);
                        break;
                    case "disk_update":
                        saveDiskUpdateOrderItem(order, task, function);
                        break;
                    case "vm_start":
                    case "vm_stop":
                        saveVmOperatorItem(order, task, orderItemDTO.getProduct(), function);
                        break;
                    case "vm_select":
                    default:
                        break;
                }
            }
            // All VM names collected from vm_create nodes are checked in one call after every item
            // exists, using the new order id.
            vmService.checkOrderVmNamesExists(vmNameCheckDTOS, orderId, false);
            // The full task list, including start and end nodes, is converted for path validation,
            // while item creation above skipped those two node types.
            List<OrchestratorTaskModel> taskModelList = taskList.toJavaList(OrchestratorTaskModel.class);
            // The product's extendData must contain a "relations" array describing the edges
            // between task nodes; getValidatedPaths checks them against the task models before
            // paths are saved.
            List<OrchestratorTaskRelation> relations = JSONObject.parseObject(orderItemDTO.getProduct().getExtendData()).getJSONArray("relations").toJavaList(OrchestratorTaskRelation.class);
            List<Map<String, Integer>> paths = orchestratorService.getValidatedPaths(taskModelList, relations);
            orchestratorService.saveProductItemPaths(paths, taskId_orderItemIds, orderItemId_task, orderId);
            processService.createProcess(ModelConstants.MODEL_ID.vm_cluster.name(), order.getProcessId(), order.getApplyUser(), order.getId(), moduleId);
            OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机申请", ResourceTypeConstants.VM_ORDER.name(), "新建", "");
            return order;
        } catch (Exception e) {
            String cOrderId = orderId;
            // Releases pre-handled reservations for every item id that the callback registered
            // before the failure, then rethrows.
            orderItemIds.forEach((orderItemId) -> vmService.releasePreHandled(orderItemId));
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Writes the given dependency list under the "dependencies" key of each item's customData
     * JSON, replacing any earlier list. An empty id list returns at once, and finding no items
     * throws, while ids that match nothing are skipped when at least one matches.
     */
    public void updateOrderItemDependencies(List<String> orderItemIds, List<String> dependencies) {
        if (CollectionUtils.isEmpty(orderItemIds)) {
            return;
        }
        OrderItemExample orderItemExample = new OrderItemExample();
        orderItemExample.createCriteria().andIdIn(orderItemIds);
        List<OrderItemWithBLOBs> orderItemWithBLOBsList = orderItemMapper.selectByExampleWithBLOBs(orderItemExample);
        if (CollectionUtils.isEmpty(orderItemWithBLOBsList)) {
            throw new RuntimeException("系统错误，无法获取订单：" + StringUtils.join(orderItemIds, ','));
        }
        orderItemWithBLOBsList.forEach((orderItemWithBLOBs) -> {
            JSONObject customData = JSONObject.parseObject(orderItemWithBLOBs.getCustomData());
            customData.put("dependencies", dependencies);
            orderItemWithBLOBs.setCustomData(customData.toJSONString());
            orderItemMapper.updateByPrimaryKeySelective(orderItemWithBLOBs);
        });
    }

    /**
     * Converts a vm_create node into a VmTaskDTO, whose currentProduct supplies the product
     * definition and whose count is required. The item's customData is the product's extendData
     * plus the task under "taskInfo", and its details come from addAdminProperty with no tag
     * mappings. The item is allocated, inserted and quota-checked before it is registered through
     * the callback; the returned name DTO may be null.
     */
    private OrderItemVmNameCheckDTO saveVmOrderItem(Order order, JSONObject taskJson, Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function) throws Exception {
        String orderItemId = UUIDUtil.newUUID();
        String taskId = taskJson.getString("id");
        VmTaskDTO task = taskJson.toJavaObject(VmTaskDTO.class);
        ProductWithBLOBs product = task.getCurrentProduct();
        Integer count = task.getCount();
        if (count == null) {
            throw new RuntimeException("无法获取机器数量，请联系管理员！");
        }
        JSONObject customData = JSONObject.parseObject(product.getExtendData());
        // The product is cleared from the task before it is stored as taskInfo, so the saved copy
        // holds the task without the product, which the item references by productId.
        task.setCurrentProduct(null);
        customData.put("taskInfo", task);
        OrderItemWithBLOBs orderItem = new OrderItemWithBLOBs();
        orderItem.setId(orderItemId);
        orderItem.setOrderId(order.getId());
        orderItem.setProductId(product.getId());
        OrderItemVmNameCheckDTO vmNameCheckDTO = productService.addAdminProperty(product.getId(), order.getId(), orderItemId, product.getLaunchConfiguration(), count, Collections.EMPTY_LIST);
        // When addAdminProperty returns null, the item is saved without details and null is
        // returned to the name-check list.
        if (vmNameCheckDTO != null) {
            orderItem.setDetails(vmNameCheckDTO.getLaunchConfiguration());
        }
        orderItem.setTags(JSONArray.toJSONString(Collections.EMPTY_LIST));
        orderItem.setCustomData(customData.toJSONString());
        orderItem.setStatus(OrderConstants.Status.UNCHECKED.name());
        orderItem.setCount(count);
        orderItem.setResourceType(ProductConstants.ResourceType.vm.toString());

        resourcePoolService.allocateResource(orderItem, workspaceService.selectWorkspaceById(SessionUtils.getWorkspaceId()));
        orderItem.setOrderItemType(OrderConstants.OrderItemType.vm_create.name());
        orderItemMapper.insertSelective(orderItem);
        validateQuota(order, orderItem);
        function.apply(new OrchestratorOrderItemDTO(taskId, orderItemId, task));
        return vmNameCheckDTO;
    }

    /**
     * Creates one item for a script node, typed by the caller as execute_script or ops_script. The
     * raw task JSON becomes details, the cluster product's extendData plus "taskInfo" becomes
     * customData, and the count is 0 with resource type script. No allocation or quota check is
     * made for these items.
     */
    private void saveScriptOrderItem(Order order, String orderItemType, JSONObject taskJson, ProductWithBLOBs clusterProduct, Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function) {
        String orderItemId = UUIDUtil.newUUID();
        String taskId = taskJson.getString("id");
        OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
        orderItemWithBLOBs.setId(orderItemId);
        orderItemWithBLOBs.setOrderId(order.getId());
        orderItemWithBLOBs.setProductId(clusterProduct.getId());
        orderItemWithBLOBs.setDetails(taskJson.toJSONString());
        orderItemWithBLOBs.setTags(JSONArray.toJSONString(Collections.EMPTY_LIST));
        orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
        orderItemWithBLOBs.setCount(0);
        orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.script.toString());
        JSONObject customData = JSONObject.parseObject(clusterProduct.getExtendData());
        customData.put("taskInfo", taskJson);
        orderItemWithBLOBs.setCustomData(customData.toJSONString());
        orderItemWithBLOBs.setOrderItemType(orderItemType);
        orderItemMapper.insertSelective(orderItemWithBLOBs);
        function.apply(new OrchestratorOrderItemDTO(taskId, orderItemId, taskJson.toJavaObject(ScriptTaskDTO.class)));
    }

    /**
     * Creates one disk item per entry in the node's vmList, recording its vmDisks as current text
     * and editVmDisks as updated text. Each item is linked to its server through OrderItemResource
     * and registered with a copy of the task that carries that server's id and texts. A missing
     * vmList creates no items.
     */
    private void saveDiskUpdateOrderItem(Order order, JSONObject taskJson, Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function) throws Exception {
        String taskId = taskJson.getString("id");
        JSONArray vmList = taskJson.getJSONArray("vmList");
        if (vmList != null) {
            for (int i = 0; i < vmList.size(); i++) {
                ResourceUpdateDTO resourceUpdateDTO = new ResourceUpdateDTO();
                JSONObject vm = vmList.getJSONObject(i);
                String serverId = vm.getString("id");
                resourceUpdateDTO.setCurrentText(vm.getString("vmDisks"));
                resourceUpdateDTO.setUpdatedText(vm.getString("editVmDisks"));
                VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
                // When the server has no VM row, createOrderItem falls back to the
                // "no_such_product" product id.
                OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.disk, currentServer, resourceUpdateDTO);
                orderItem.setOrderItemType(OrderConstants.OrderItemType.disk_update.name());
                this.saveOrderItemDetails(serverId, order, orderItem);
                ClusterResourceUpdateDTO task = taskJson.toJavaObject(ClusterResourceUpdateDTO.class);
                task.setServerId(serverId);
                task.setCurrentText(resourceUpdateDTO.getCurrentText());
                task.setUpdatedText(resourceUpdateDTO.getUpdatedText());
                function.apply(new OrchestratorOrderItemDTO(taskId, orderItem.getId(), task));
            }
        }
    }

    /**
     * Creates one vm_update item per entry in updateConfigRequests, where each entry's
     * currentServer.id names the server and its launchConfiguration becomes the updated text. Like
     * the disk helper, it links each item to its server and registers a per-server copy of the
     * task.
     */
    private void saveVmUpdateItem(Order order, JSONObject taskJson, Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function) throws Exception {
        String taskId = taskJson.getString("id");
        JSONArray updateConfigRequests = taskJson.getJSONArray("updateConfigRequests");
        for (int i = 0; i < updateConfigRequests.size(); i++) {
            JSONObject request = updateConfigRequests.getJSONObject(i);
            JSONObject vm = request.getJSONObject("currentServer");
            String serverId = vm.getString("id");
            ResourceUpdateDTO resourceUpdateDTO = new ResourceUpdateDTO();
            resourceUpdateDTO.setCurrentText(request.getString("currentText"));
            resourceUpdateDTO.setUpdatedText(request.getString("launchConfiguration"));

            VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
            OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.vm, currentServer, resourceUpdateDTO);
            orderItem.setOrderItemType(OrderConstants.OrderItemType.vm_update.name());
            this.saveOrderItemDetails(serverId, order, orderItem);
            ClusterResourceUpdateDTO task = taskJson.toJavaObject(ClusterResourceUpdateDTO.class);
            task.setServerId(serverId);
            task.setCurrentText(resourceUpdateDTO.getCurrentText());
            task.setUpdatedText(resourceUpdateDTO.getUpdatedText());
            function.apply(new OrchestratorOrderItemDTO(taskId, orderItem.getId(), task));
        }
    }

    /**
     * Creates a single item for a start or stop node; the node's operation value "stop" or "start"
     * picks the item type and any other value throws. The product's extendData is stored as
     * customData without adding taskInfo, and the item id is registered under the DTO's own id.
     */
    private void saveVmOperatorItem(Order order, JSONObject taskJson, ProductWithBLOBs clusterProduct, Function<OrchestratorOrderItemDTO, OrchestratorOrderItemDTO> function) throws Exception {
        VmOperationTaskDTO taskInfo = taskJson.toJavaObject(VmOperationTaskDTO.class);
        String orderItemId = UUIDUtil.newUUID();
        OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
        orderItemWithBLOBs.setId(orderItemId);
        orderItemWithBLOBs.setOrderId(order.getId());
        orderItemWithBLOBs.setProductId(clusterProduct.getId());
        orderItemWithBLOBs.setDetails(taskJson.toJSONString());
        orderItemWithBLOBs.setTags(JSONArray.toJSONString(Collections.EMPTY_LIST));
        orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
        orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.toString());
        orderItemWithBLOBs.setCustomData(clusterProduct.getExtendData());
        if ("stop".equals(taskInfo.getOperation())) {
            orderItemWithBLOBs.setOrderItemType(OrderConstants.OrderItemType.vm_stop.name());
        } else if ("start".equals(taskInfo.getOperation())) {
            orderItemWithBLOBs.setOrderItemType(OrderConstants.OrderItemType.vm_start.name());
        } else throw new RuntimeException("无法识别的操作类型！");

        orderItemMapper.insertSelective(orderItemWithBLOBs);
        function.apply(new OrchestratorOrderItemDTO(taskInfo.getId(), orderItemId, taskInfo));
    }

    /**
     * Builds an Order from session data without inserting it, since callers insert it at different
     * points (before items, after items, or through saveOrderDetails). The id comes from
     * IDGenerator with "vm" and the user's workspace id, and the status is UNCHECKED. The fresh
     * processId is later used to start the approval process.
     */
    private Order createOrder(OrderConstants.Type type, String description, Long startTime) {
        String workspaceId = SessionUtils.getWorkspaceId();
        Order order = new Order();
        String orderId = IDGenerator.newBusinessId("vm", SessionUtils.getUser().getWorkspaceId());
        String processId = UUIDUtil.newUUID();
        order.setId(orderId);
        order.setApplyUser(SessionUtils.getUser().getId());
        order.setCreateTime(System.currentTimeMillis());
        order.setWorkspaceId(workspaceId);
        order.setStatus(OrderConstants.Status.UNCHECKED.name());
        order.setProcessId(processId);
        order.setType(type.name());
        // A null or sub-1 start time becomes 100 and anything else is kept, e.g. null gives 100, 0
        // gives 100, and 5000 stays 5000.
        order.setStartTime((Optional.ofNullable(startTime).orElse(0L)) < 1 ? 100 : startTime);
        order.setDescription(description);
        return order;
    }

    /**
     * Builds an unsaved UNCHECKED item for a change to an existing server: the product comes from
     * the server's VM row, or "no_such_product" when that row is missing, and details is the JSON
     * form of the given object, usually a ResourceUpdateDTO or the server itself.
     */
    private OrderItemWithBLOBs createOrderItem(String orderId, ProductConstants.ResourceType resourceType, VmCloudServer currentServer, Object details) {
        OrderItemWithBLOBs orderItem = new OrderItemWithBLOBs();
        orderItem.setId(UUIDUtil.newUUID());
        String productId = "no_such_product";
        if (currentServer != null) {
            productId = currentServer.getProductId();
        }
        orderItem.setProductId(productId);
        orderItem.setOrderId(orderId);
        orderItem.setResourceType(resourceType.name());
        orderItem.setDetails(JSON.toJSONString(details));
        orderItem.setStatus(OrderConstants.Status.UNCHECKED.name());
        return orderItem;
    }

    /**
     * Builds the unsaved link row tying a server to an order item and its order.
     */
    private OrderItemResource createOrderItemResource(OrderItem orderItem, String serverId) {
        OrderItemResource orderItemResource = new OrderItemResource();
        orderItemResource.setResourceId(serverId);
        orderItemResource.setOrderItemId(orderItem.getId());
        orderItemResource.setOrderId(orderItem.getOrderId());
        return orderItemResource;
    }

    /**
     * Inserts the server link, then upserts the order: an update by primary key that does not
     * touch exactly one row is followed by an insert, so the first call creates the order and
     * later calls for the same order only update it. The link must exist before validateQuota,
     * whose UPDATE case finds the server through this item's OrderItemResource rows.
     */
    private void saveOrderDetails(String serverId, Order order, OrderItemWithBLOBs orderItem) throws Exception {
        OrderItemResource orderItemResource = createOrderItemResource(orderItem, serverId);
        orderItemResourceMapper.insertSelective(orderItemResource);
        if (orderMapper.updateByPrimaryKeySelective(order) != 1) {
            orderMapper.insertSelective(order);

        }
        orderItemMapper.insertSelective(orderItem);
        validateQuota(order, orderItem);
    }

    /**
     * Same as saveOrderDetails but leaves the order row alone, for cluster helpers whose order is
     * already inserted.
     */
    private void saveOrderItemDetails(String serverId, Order order, OrderItemWithBLOBs orderItem) throws Exception {
        OrderItemResource orderItemResource = createOrderItemResource(orderItem, serverId);
        orderItemResourceMapper.insertSelective(orderItemResource);
        orderItemMapper.insertSelective(orderItem);
        validateQuota(order, orderItem);
    }

    /**
     * Creates a DISK_UPDATE order for one server with a single disk item whose details are the
     * ResourceUpdateDTO. The order row is written by saveOrderDetails, specs are saved for all of
     * its items, and a vm_disk_update process is started. The process creator is applyUser, while
     * the order's applicant comes from the session.
     */
    void createDiskOrder(String serverId, String applyUser, ResourceUpdateDTO resourceUpdateDTO) throws Exception {
        Order order = createOrder(OrderConstants.Type.DISK_UPDATE, resourceUpdateDTO.getDescription(), resourceUpdateDTO.getStartTime());
        VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
        OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.disk, currentServer, resourceUpdateDTO);
        this.saveOrderDetails(serverId, order, orderItem);
        orderItemSepcService.saveOrderItemSpecs(order, null);
        processService.createProcess(ModelConstants.MODEL_ID.vm_disk_update.name(), order.getProcessId(), applyUser, order.getId(), moduleId);
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机磁盘变更", ResourceTypeConstants.VM_ORDER.name(), "更新", "");
    }

    void createConfigUpdateOrder(String serverId, String applyUser, ResourceUpdateDTO resourceUpdate) throws Exception {
        // Admin callers skip approval and get the no-process variant instead.
        if (RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            createNoProcessConfigUpdateOrder(serverId, applyUser, resourceUpdate);
            return;
        }
        // Non-admin path: an UPDATE order with one vm_update item; quota is checked inside
        // saveOrderDetails before the vm_config_update process starts.
        Order order = createOrder(OrderConstants.Type.UPDATE, resourceUpdate.getDescription(), resourceUpdate.getStartTime());
        VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
        OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.vm, currentServer, resourceUpdate);
        orderItem.setOrderItemType(OrderConstants.OrderItemType.vm_update.name());
        this.saveOrderDetails(serverId, order, orderItem);
        orderItemSepcService.saveOrderItemSpecs(order, null);
        processService.createProcess(ModelConstants.MODEL_ID.vm_config_update.name(), order.getProcessId(), applyUser, order.getId(), moduleId);
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机配置变更", ResourceTypeConstants.VM_ORDER.name(), "更新", "");
    }

    /**
     * Creates an UPDATE order that is already APPROVED and stored under workspace "root". No specs
     * are saved and no process is started, but saveOrderDetails still runs the UPDATE quota check.
     */
    void createNoProcessConfigUpdateOrder(String serverId, String applyUser, ResourceUpdateDTO resourceUpdate) throws Exception {
        Order order = createOrder(OrderConstants.Type.UPDATE, resourceUpdate.getDescription(), resourceUpdate.getStartTime());
        VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
        OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.vm, currentServer, resourceUpdate);
        orderItem.setOrderItemType(OrderConstants.OrderItemType.vm_update.name());
        order.setStatus(OrderConstants.Status.APPROVED.name());
        order.setWorkspaceId("root");
        this.saveOrderDetails(serverId, order, orderItem);
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机配置变更", ResourceTypeConstants.VM_ORDER.name(), "更新", "");
    }

    /**
     * Creates a SERVER_EXPIRE_UPDATE order for one server. This type matches no case in
     * validateQuota, so no quota is checked. Specs are saved for the given server id, and a
     * vm_renew process is started.
     */
    void createExpiredTimeUpdateOrder(String serverId, String applyUser, ResourceUpdateDTO resourceUpdateDTO) throws Exception {
        Order order = createOrder(OrderConstants.Type.SERVER_EXPIRE_UPDATE, resourceUpdateDTO.getDescription(), resourceUpdateDTO.getStartTime());
        VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
        OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.vm, currentServer, resourceUpdateDTO);
        this.saveOrderDetails(serverId, order, orderItem);
        orderItemSepcService.saveItemSpecsByResourceIds(order, new ArrayList<String>() {{
            add(serverId);
        }});
        processService.createProcess(ModelConstants.MODEL_ID.vm_renew.name(), order.getProcessId(), applyUser, order.getId(), moduleId);
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机到期时间修改", ResourceTypeConstants.VM_ORDER.name(), "更新", "");
    }

    /**
     * Creates one DELETE order with one item per server, whose details are the server's VM row or
     * a placeholder. Each server is handled separately: an exception is logged and that server is
     * skipped, so the order can end with fewer items than ids given. Because saveOrderDetails
     * upserts, whichever server succeeds first inserts the order row.
     */
    void createVmRecycleAllOrder(List<String> serverIds, String applyUser, String description, Long startTime) throws Exception {
        Order order = createOrder(OrderConstants.Type.DELETE, description, startTime);
        serverIds.forEach((serverId) -> {
            try {
                VmCloudServer currentServer = vmCloudServerMapper.selectByPrimaryKey(serverId);
                // A server without a VM row is replaced by a placeholder carrying the order's
                // applicant and, when the cloud server row exists, its id.
                currentServer = recycleNullVmCloudServer(currentServer, order, serverId);
                OrderItemWithBLOBs orderItem = createOrderItem(order.getId(), ProductConstants.ResourceType.vm, currentServer, currentServer);
                this.saveOrderDetails(serverId, order, orderItem);
            } catch (Exception e) {
                LogUtil.error("回收虚拟机时出现异常, OrderId: " + order.getId() + "ServerId: " + serverId, e);
            }
        });
        // Specs are saved for every requested server id, including servers skipped above.
        orderItemSepcService.saveItemSpecsByResourceIds(order, serverIds);
        processService.createProcess(ModelConstants.MODEL_ID.vm_recycle.name(), order.getProcessId(), applyUser, order.getId(), moduleId);
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "虚拟机回收", ResourceTypeConstants.VM_ORDER.name(), "新建", "");
    }

    /**
     * All callers of this helper start the vm_create approval model.
     */
    private void createProcess(String processId, String orderId, String creator) {
        processService.createProcess(ModelConstants.MODEL_ID.vm_create.name(), processId, creator, orderId, moduleId);
    }

    /**
     * The detail row is enriched by setOrderInfo with tag option labels and middleware names when
     * it is a CREATE order.
     */
    public OrderDTO getOrderDetail(String orderId) {
        return setOrderInfo(extOrderMapper.getOrderDetail(orderId));
    }

    /**
     * Throws when no process information row exists for the order.
     */
    public OrderDTO getOrderProcessInfo(String orderId) {
        OrderDTO orderProcessInfo = extOrderMapper.getOrderProcessInfo(orderId);
        if (orderProcessInfo == null) {
            F2CException.throwException("未找到订单:" + orderId + "的model id");
        }
        return orderProcessInfo;
    }

    /**
     * Applies an approver's edits and completes the approver's flow task with the given remarks.
     * CREATE orders go through updateOrderItems, which reallocates resources and rechecks VM names
     * for every edited item, while other order types get plain selective updates. The flow task
     * must exist under the request's task id.
     */
    public void approval(OrderEditRequest orderEditRequest) {
        OrderRequest orderRequest = new OrderRequest();
        BeanUtils.copyBean(orderRequest, orderEditRequest);
        if (StringUtils.equals(orderRequest.getOrder().getType(), "CREATE")) {
            this.updateOrderItems(orderRequest.getOrder(), orderEditRequest.getOrderItems());
        } else {
            this.updateOrderItem(orderRequest.getOrderItems());
        }
        FlowTask flowTask = flowTaskMapper.selectByPrimaryKey(orderRequest.getTaskId());
        flowTask.setTaskRemarks(orderRequest.getRemarks());
        taskService.complete(flowTask, null);
    }


    /**
     * Compare-and-set on order status: with a non-blank oldStatus the update applies only while
     * the stored status still equals it. The returned row count is 0 when the status has changed
     * or the order is missing; a blank oldStatus updates unconditionally.
     */
    int updateOrderStatus(String orderId, String oldStatus, String newStatus) {
        OrderExample example = new OrderExample();
        OrderExample.Criteria criteria = example.createCriteria();
        criteria.andIdEqualTo(orderId);
        if (StringUtils.isNotBlank(oldStatus)) {
            criteria.andStatusEqualTo(oldStatus);
        }
        Order sfOrder = new Order();
        sfOrder.setStatus(newStatus);
        return orderMapper.updateByExampleSelective(sfOrder, example);
    }

    /**
     * Sets the status unconditionally; on REJECTED it also releases the order's IPs, its
     * allocations (order id with an empty item id) and its VM name checks, so a rejected order
     * holds no reservations.
     */
    public void updateOrderStatus(String id, String status) {
        Order order = new Order();
        order.setId(id);
        order.setStatus(status);
        orderMapper.updateByPrimaryKeySelective(order);
        // 如果是驳回，则需要回收资源
        if (OrderConstants.Status.REJECTED.name().equals(status)) {
            ipPoolService.releaseOrderIps(id);
            resourceAllocateService.deleteAllocate(id, "");
            vmService.deleteOrderCheck(id, null);
        }
    }

    void updateOrderItemStatus(String orderItemId, OrderConstants.Status status) {
        OrderItemWithBLOBs orderItem = new OrderItemWithBLOBs();
        orderItem.setId(orderItemId);
        orderItem.setStatus(status.toString());
        orderItemMapper.updateByPrimaryKeySelective(orderItem);
    }

    /**
     * Appends an execution log row for an item or resource. The operator is the session user's id,
     * or "system" when there is no session user or looking it up throws, as on background threads.
     * A blank item id is stored as an empty string.
     */
    void saveOrderItemLog(String orderItemId, String resourcePrimaryKey, String operation, String output, boolean success) {
        OrderItemLog sfOrderItemLog = new OrderItemLog();
        String operator = "system";
        try {
            if (SessionUtils.getUser() != null) {
                operator = SessionUtils.getUser().getId();
            }
        } catch (Exception e) {

        }

        sfOrderItemLog.setOperator(operator);
        sfOrderItemLog.setCreateTime(System.currentTimeMillis());
        sfOrderItemLog.setOrderItemId(StringUtils.isBlank(orderItemId) ? "" : orderItemId);
        sfOrderItemLog.setResourceId(resourcePrimaryKey);
        sfOrderItemLog.setOperation(operation);
        sfOrderItemLog.setOutput(output);
        sfOrderItemLog.setResult(success);
        orderItemLogMapper.insert(sfOrderItemLog);
    }

    /**
     * Server-level log entries have no order item, so they are stored with an empty item id.
     */
    void saveServerOperationLog(String serverId, String operation, boolean success) {
        saveOrderItemLog(null, serverId, operation, "", success);
    }

    /**
     * Fills a variables map for an order item: applicant name, workspace and organization names
     * when found, product name when found, and for each tag key the alias of its chosen value, or
     * "" when no value is set or found. The item's order must exist.
     */
    void getOrderVariables(Map<String, Object> result, OrderItemWithBLOBs orderItem) {
        Order order = orderMapper.selectByPrimaryKey(orderItem.getOrderId());
        result.put("applyUserName", userCommonService.getUserName(order.getApplyUser()));

        Workspace workspace = workspaceService.selectWorkspaceById(order.getWorkspaceId());
        if (workspace != null) {
            result.put("workspaceName", workspace.getName());
            Organization organization = organizationMapper.selectByPrimaryKey(workspace.getOrganizationId());
            if (organization != null) {
                result.put("organizationName", organization.getName());
            }
        }

        Product product = productService.getProductById(orderItem.getProductId());
        if (product != null) {
            result.put("productName", product.getName());
        }
        // Items without a tags JSON array stop here, after the product name is added.
        if(!StringUtils.isNotBlank(orderItem.getTags())) return;
        JSONArray ja = JSONObject.parseArray(orderItem.getTags());

        for (int i = 0; i < ja.size(); i++) {
            JSONObject tagObj = ja.getJSONObject(i);
            String tagKey = tagObj.getString("tagKey");
            // A blank tagKey ends the method, so tag entries after it are not added.
            if (StringUtils.isBlank(tagKey)) return;

            result.put(tagKey, "");
            String tagValueId = tagObj.getString("tagValueId");
            if (!StringUtils.isEmpty(tagValueId)) {
                TagValue tagsValues = vmTagService.getTagValueById(tagValueId);
                if (tagsValues != null) {
                    result.put(tagKey, tagsValues.getTagValueAlias());
                }
            }
        }
    }

    /**
     * Returns one DTO holding every log for the resource ordered by create_time. The item and
     * product are taken from the first log's item only. The list always has exactly one element,
     * and with no logs that element has an empty log list and no item.
     */
    public List<OrderItemLogDTO> getOrderItemLogByResourceId(String resourceId) {
        List<OrderItemLogDTO> result = new ArrayList<>();
        OrderItemLogDTO orderItemLogDTO = new OrderItemLogDTO();
        OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
        orderItemLogExample.createCriteria().andResourceIdEqualTo(resourceId);
        orderItemLogExample.setOrderByClause("create_time");
        List<OrderItemLog> orderItemLogs = orderItemLogMapper.selectByExampleWithBLOBs(orderItemLogExample);
        orderItemLogDTO.setOrderItemLogList(orderItemLogs);
        if (CollectionUtils.isNotEmpty(orderItemLogs)) {
            OrderItem item = orderItemMapper.selectByPrimaryKey(orderItemLogs.get(0).getOrderItemId());
            orderItemLogDTO.setOrderItem(item);
            if (item != null) {
                orderItemLogDTO.setProduct(productService.getProductById(item.getProductId()));
            }
        }
        result.add(orderItemLogDTO);
        return result;
    }

    /**
     * Produces one DTO per item of the order that can still be loaded, each with its own
     * time-ordered logs.
     */
    public List<OrderItemLogDTO> getOrderItemLogByOrderId(String orderId) {
        List<OrderItemLogDTO> result = new ArrayList<>();
        OrderItemExample orderItemExample = new OrderItemExample();
        orderItemExample.createCriteria().andOrderIdEqualTo(orderId);
        List<OrderItem> orderItems = orderItemMapper.selectByExample(orderItemExample);
        for (OrderItem orderItem : orderItems) {
            result.addAll(getOrderItemLogByOrderItemId(orderItem.getId()));
        }
        return result;
    }

    private List<OrderItemLogDTO> getOrderItemLogByOrderItemId(String orderItemId) {
        List<OrderItemLogDTO> result = new ArrayList<>();
        OrderItem orderItem = orderItemMapper.selectByPrimaryKey(orderItemId);
        if (orderItem != null) {
            OrderItemLogDTO orderItemLogDTO = new OrderItemLogDTO();
            orderItemLogDTO.setOrderItem(orderItem);
            Product product = productService.getProductById(orderItem.getProductId());
            orderItemLogDTO.setProduct(product);
            OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
            orderItemLogExample.createCriteria().andOrderItemIdEqualTo(orderItem.getId());
            orderItemLogExample.setOrderByClause("create_time");
            orderItemLogDTO.setOrderItemLogList(orderItemLogMapper.selectByExampleWithBLOBs(orderItemLogExample));
            result.add(orderItemLogDTO);
        }
        return result;
    }

    public OrderDTO getOrderExtendInfo(String orderId) {
        return extOrderMapper.getOrderExtendInfo(orderId);
    }

    /**
     * Runs once when the application is ready, and only in release mode. Orders still PROCESSING
     * are treated as interrupted by the restart: each becomes ERROR, its PROCESSING items become
     * TERMINATED with a failed log entry, and the IPs those items reserved but did not use are
     * released.
     */
    @EventListener()
    public void suspendProcessingOrders(ApplicationReadyEvent event) {
        if (!GlobalConfigurations.isReleaseMode()) {
            return;
        }
        OrderExample orderExample = new OrderExample();
        OrderExample.Criteria criteria = orderExample.createCriteria();
        criteria.andStatusEqualTo(OrderConstants.Status.PROCESSING.toString());
        List<Order> sfOrderList = orderMapper.selectByExample(orderExample);
        for (Order order : sfOrderList) {
            order.setStatus(OrderConstants.Status.ERROR.toString());
            // A full-row update writes back the order as loaded, with only its status changed.
            orderMapper.updateByPrimaryKey(order);
            //关闭订单
            OrderItemExample OrderItemExample1 = new OrderItemExample();
            OrderItemExample1.createCriteria().andOrderIdEqualTo(order.getId()).andStatusEqualTo(OrderConstants.Status.PROCESSING.toString());
            List<OrderItem> sfOrderItemList = orderItemMapper.selectByExample(OrderItemExample1);
            for (OrderItem orderItem : sfOrderItemList) {
                orderItem.setStatus(OrderConstants.Status.TERMINATED.toString());
                orderItemMapper.updateByPrimaryKey(orderItem);
                saveOrderItemLog(orderItem.getId(), null, "进程终止", "可能由于系统重启导致进程终止", false);
                releaseUnUsedIp(orderItem);
            }
        }
    }

    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public void releaseUnUsedIp(OrderItem orderItem) {
        List<VmIp> vmIpList = ipPoolService.getOrderItemIp(orderItem.getId());
        if (!CollectionUtils.isEmpty(vmIpList)) {
            VmIp ip = new VmIp();
            ip.setResourceType(ProductConstants.ResourceType.vm.name());
            VmIpExample vmIpExample = new VmIpExample();
            vmIpExample.createCriteria().andIdIn(vmIpList.stream().map(VmIp::getId).collect(Collectors.toList()));
            vmIpMapper.updateByExampleSelective(ip, vmIpExample);
            List<CloudServer> cloudServers = cloudServerService.getCloudServerByOrderItemId(orderItem.getId());
            if (!CollectionUtils.isEmpty(cloudServers)) {
                // Servers with an empty ipArray are skipped; the others' ipArray must parse as a
                // JSON array of strings.
                Set<String> ips = cloudServers.stream().filter((cloudServer -> !StringUtils.isEmpty(cloudServer.getIpArray()))).flatMap(cloudServer -> {
                    JSONArray ipList = JSONObject.parseArray(cloudServer.getIpArray());
                    return ipList.toJavaList(String.class).stream();
                }).collect(Collectors.toSet());
                ipPoolService.releaseAll(vmIpList.stream().filter((vmIp -> !ips.contains(vmIp.getIp()))).collect(Collectors.toList()));
            } else {
                ipPoolService.releaseAll(vmIpList);
            }
        }
    }

    /**
     * Checks the workspace quota for either the given item or, when it is null, all items of the
     * order read from the database, so callers passing null must have saved the items first. Only
     * CREATE, UPDATE and DISK_UPDATE are checked; other types return without a check. In each
     * checked case, a true result from validateAllocateResourceIfExceed for the workspace skips
     * the check.
     */
    void validateQuota(Order order, OrderItemWithBLOBs sfOrderItem) throws Exception {
        List<OrderItemWithBLOBs> orderItemWithBLOBs = new ArrayList<>();
        if (sfOrderItem == null) {
            OrderItemExample orderItemExample = new OrderItemExample();
            orderItemExample.createCriteria().andOrderIdEqualTo(order.getId());
            orderItemWithBLOBs = orderItemMapper.selectByExampleWithBLOBs(orderItemExample);
        } else {
            // Validation works on a copy of the given item.
            OrderItemWithBLOBs tmpOrderItemWithBLOBs = (OrderItemWithBLOBs) BeanUtils.copyBean(new OrderItemWithBLOBs(), sfOrderItem);
            orderItemWithBLOBs.add(tmpOrderItemWithBLOBs);
        }
        if (CollectionUtils.isEmpty(orderItemWithBLOBs)) {
            return;
        }
        F2CInstanceSize f2CInstanceSize = new F2CInstanceSize();
        int count = 0;
        switch (order.getType()) {
            case "CREATE":
                //判断额度是否超限
                if (quotaService.validateAllocateResourceIfExceed(order.getWorkspaceId())) {
                    return;
                }
                for (int i = 0; i < orderItemWithBLOBs.size(); i++) {
                    OrderItemWithBLOBs item = orderItemWithBLOBs.get(i);
                    ProductWithBLOBs product = productService.getProductById(item.getProductId());
                    if (product == null) {
                        throw new RuntimeException("无法找到产品定义");
                    }
                    JSONObject object = new JSONObject();
                    // The provider plugin for the product's platform computes the instance size
                    // from the item's parsed launch configuration through its getInstanceSizeInfo
                    // method.
                    ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(product.getPlatform());
                    resourceService.parseLaunchConfiguration(object, item.getDetails());
                    Object[] methodparams = new Object[1];
                    methodparams[0] = object.toString();
                    F2CInstanceSize tmpF2CInstanceSize = (F2CInstanceSize) pluginService.executePluginMethod(cp, "getInstanceSizeInfo", methodparams);
                    // Sizes are multiplied by the item count and summed with the machine count,
                    // e.g. an item of count 3 with size cpu 2, mem 4, disk 40 adds 6, 12 and 120,
                    // and adds 3 to count.
                    f2CInstanceSize.setCpu(f2CInstanceSize.getCpu() + tmpF2CInstanceSize.getCpu() * item.getCount());
                    f2CInstanceSize.setMem(f2CInstanceSize.getMem() + tmpF2CInstanceSize.getMem() * item.getCount());
                    f2CInstanceSize.setDisk(f2CInstanceSize.getDisk() + tmpF2CInstanceSize.getDisk() * item.getCount());
                    count += item.getCount();
                }
                quotaService.validateQuota(order.getWorkspaceId(), count, f2CInstanceSize);
                break;

            case "UPDATE":
                //判断额度是否超限
                if (quotaService.validateAllocateResourceIfExceed(order.getWorkspaceId())) {
                    return;
                }
                for (OrderItemWithBLOBs item : orderItemWithBLOBs) {
                    OrderItemResourceExample example = new OrderItemResourceExample();
                    example.createCriteria().andOrderItemIdEqualTo(item.getId());
                    List<OrderItemResource> orderItemResources = orderItemResourceMapper.selectByExample(example);
                    if (CollectionUtils.isEmpty(orderItemResources)) {
                        // Every UPDATE item must be linked to at least one server through
                        // OrderItemResource, otherwise validation throws.
                        throw new Exception("无法找到资源");
                    }
                    for (OrderItemResource orderItemResource : orderItemResources) {
                        CloudServer serverInfo = cloudServerService.get(orderItemResource.getResourceId());
                        CloudAccount cloudAccount = accountService.selectAccountById(serverInfo.getAccountId());
                        if (cloudAccount == null) {
                            throw new Exception("无法找到云账号");
                        }
                        JSONObject object = new JSONObject();
                        String instanceId = serverInfo.getInstanceUuid();
                        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
                        object.put("resourceType", item.getResourceType());
                        object.put("credential", cloudAccount.getCredential());
                        object.put("resourceId", instanceId);
                        object.put("instanceId", instanceId);
                        object.put("accountId", cloudAccount.getId());
                        object.put("region", serverInfo.getRegion());
                        object.put("regionId", serverInfo.getRegion());
                        // The item details hold the serialized ResourceUpdateDTO, and its
                        // updatedText (the new launch configuration) is parsed on top of the
                        // account credentials and server region to size the new instance.
                        resourceService.parseLaunchConfiguration(object, JSONObject.parseObject(item.getDetails()).getString("updatedText"));
                        Object[] methodparams = new Object[1];
                        methodparams[0] = object.toString();
                        F2CInstanceSize tmpF2CInstanceSize = (F2CInstanceSize) pluginService.executePluginMethod(cp, "getInstanceSizeInfo", methodparams);
                        // Only the CPU and memory difference is counted, e.g. new cpu 4 on a
                        // server with cpu 2 adds 2, and a downsize adds a negative amount, while
                        // count stays 0 because no machine is added.
                        f2CInstanceSize.setCpu(f2CInstanceSize.getCpu() + tmpF2CInstanceSize.getCpu() - serverInfo.getCpu());
                        f2CInstanceSize.setMem(f2CInstanceSize.getMem() + tmpF2CInstanceSize.getMem() - serverInfo.getMemory());
                    }
                }
                quotaService.validateQuota(order.getWorkspaceId(), count, f2CInstanceSize);
                break;

            case "DISK_UPDATE":
                //判断额度是否超限
                if (quotaService.validateAllocateResourceIfExceed(order.getWorkspaceId())) {
                    return;
                }
                for (OrderItemWithBLOBs item : orderItemWithBLOBs) {
                    // updatedText is a JSON array of disks with size and newSize, e.g.
                    // [{size:40,newSize:60},{size:20,newSize:20}] adds 20 to the disk total.
                    List<JSONObject> updatedTextObject = JSONObject.parseArray(JSONObject.parseObject(item.getDetails()).getString("updatedText"), JSONObject.class);
                    Integer beforeChangeSum = 0;
                    Integer afterChangeSum = 0;
                    for (JSONObject disk : updatedTextObject) {
                        Integer newSize = disk.getInteger("newSize");
                        Integer size = disk.getInteger("size");
                        beforeChangeSum += size;
                        afterChangeSum += newSize;
                    }
                    f2CInstanceSize.setDisk(f2CInstanceSize.getDisk() + afterChangeSum - beforeChangeSum);
                }
                quotaService.validateQuota(order.getWorkspaceId(), count, f2CInstanceSize);
                break;

            default:
                break;
        }
    }

    public String getOrderStatus(String orderId) {
        Order order = orderMapper.selectByPrimaryKey(orderId);
        // A null status is returned as an empty string.
        return Optional.ofNullable(order.getStatus()).orElse("");
    }

    /**
     * Retries a failed order inside its own READ_COMMITTED transaction that also rolls back on
     * checked exceptions. For CREATE orders, VM items in ERROR get failed or surplus servers
     * deleted and unlinked, and their logs moved aside; each is then set UNCHECKED with a retry
     * log if it still has fewer servers than its count, else FINISHED. Other items in ERROR simply
     * become UNCHECKED. CLUSTER orders lose all their created servers, and the order status moves
     * to APPROVED.
     */
    @Transactional(propagation = Propagation.REQUIRED,
            isolation = Isolation.READ_COMMITTED,
            rollbackFor = {RuntimeException.class, Exception.class})
    public void retry(String orderId) {
        Order order = orderMapper.selectByPrimaryKey(orderId);
        if (order == null) {
            F2CException.throwException("不存在订单:" + orderId);
        }
        try {
            OrderItemExample orderItemExample = new OrderItemExample();
            orderItemExample.createCriteria().andOrderIdEqualTo(order.getId());
            List<OrderItem> items = orderItemMapper.selectByExample(orderItemExample);
            for (OrderItem item : items) {
                //清理失败的资源
                if (StringUtils.equals(order.getType(), OrderConstants.Type.CREATE.toString()) && StringUtils.equals(item.getResourceType(), ProductConstants.ResourceType.vm.name())) {
                    HashSet<String> serverIdSet2BeReleased = new HashSet<>();
                    if (item.getStatus().equals(OrderConstants.Status.ERROR.name())) {
                        OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
                        // Failed log entries that name a resource identify servers whose creation
                        // failed for this item.
                        orderItemLogExample.createCriteria().andOrderItemIdEqualTo(item.getId()).andResourceIdIsNotNull().andResultEqualTo(false);
                        List<OrderItemLog> orderItemLogs = orderItemLogMapper.selectByExample(orderItemLogExample);
                        serverIdSet2BeReleased.addAll(orderItemLogs.stream().map(OrderItemLog::getResourceId).collect(Collectors.toList()));
                        List<CloudServer> servers = cloudServerService.getServersByOrderItemIdOrderByCreateTime(item.getId());
                        // After reversal, entries from index count onward are released, so only
                        // the first count servers in the reversed list are kept; e.g. count 2 with
                        // 3 servers releases the one at index 2.
                        Collections.reverse(servers);
                        if (servers.size() > item.getCount()) {
                            for (int i = item.getCount(); i < servers.size(); i++) {
                                serverIdSet2BeReleased.add(servers.get(i).getId());
                            }
                        }
                    }
                    for (String serverId : serverIdSet2BeReleased) {
                        if (StringUtils.isBlank(serverId)) {
                            continue;
                        }
                        // Matching logs are re-pointed to the item id plus "-retry", so later
                        // queries by the item id, such as the failed-log lookup on another retry,
                        // no longer see them.
                        String newOrderItemId = item.getId() + "-retry";
                        if (StringUtils.equals(item.getResourceType(), ProductConstants.ResourceType.vm.name())) {
                            CloudServer cloudServer = cloudServerService.get(serverId);
                            if (cloudServer != null) {
                                // Servers already marked Deleted are not deleted again, but their
                                // link to the item is still removed.
                                if (!StringUtils.equals(cloudServer.getInstanceStatus(), ServerConstants.Status.Deleted.name())) {
                                    cloudServerService.deleteInstance(cloudServer, item.getId());
                                }
                                OrderItemResourceExample orderItemResourceExample = new OrderItemResourceExample();
                                orderItemResourceExample.createCriteria().andOrderIdEqualTo(order.getId()).andResourceIdEqualTo(cloudServer.getId()).andOrderItemIdEqualTo(item.getId());
                                orderItemResourceMapper.deleteByExample(orderItemResourceExample);
                            }
                        }
                        OrderItemLogExample orderItemLogExample = new OrderItemLogExample();
                        orderItemLogExample.createCriteria().andOrderItemIdEqualTo(item.getId()).andResourceIdEqualTo(serverId);
                        OrderItemLog orderItemLog = new OrderItemLog();
                        orderItemLog.setOrderItemId(newOrderItemId);
                        orderItemLogMapper.updateByExampleSelective(orderItemLog, orderItemLogExample);
                    }
                    // A null server list counts as empty, so an item with no servers left goes
                    // back to UNCHECKED for recreation.
                    if (item.getCount() > (Optional.ofNullable(cloudServerService.getServersByOrderItemId(item.getId())).orElse(new ArrayList<>())).size()) {
                        saveOrderItemLog(item.getId(), null, "重试创建资源", "", true);
                        item.setStatus(OrderConstants.Status.UNCHECKED.name());
                    } else {
                        item.setStatus(OrderConstants.Status.FINISHED.name());
                    }
                } else if (item.getStatus().equals(OrderConstants.Status.ERROR.name())) {
                    item.setStatus(OrderConstants.Status.UNCHECKED.name());
                }
                orderItemMapper.updateByPrimaryKey(item);
            }
            // For CLUSTER orders every created server not already Deleted is deleted and unlinked
            // from the order, so the retried cluster starts without them.
            if (StringUtils.equals(order.getType(), OrderConstants.Type.CLUSTER.toString())) {
                List<CloudServer> cloudServers = cloudServerService.getCreatedCloudServerByOrderId(order.getId());
                for (CloudServer cloudServer : cloudServers) {
                    if (!StringUtils.equals(cloudServer.getInstanceStatus(), ServerConstants.Status.Deleted.name())) {
                        String orderItemId = cloudServerService.getOrderItemIdOfResource(cloudServer.getId(), orderId);
                        cloudServerService.deleteInstance(cloudServer, orderItemId == null ? "" : orderItemId);
                        cloudServerService.deleteOrderItemResource(cloudServer.getId(), orderId);
                    }
                }
            }
            // Uses the status read at the start as the expected old value, so the switch to
            // APPROVED is skipped when the status changed during the retry.
            updateOrderStatus(order.getId(), order.getStatus(), OrderConstants.Status.APPROVED.name());
        } catch (Exception e) {
            LogUtil.error("重试失败, OrderId: " + order.getId(), e);
            throw e;
        }

    }

    /**
     * Cancels the order and every item, logs each item, and releases allocations, the order's IPs
     * without a resource, and VM name checks. For CREATE, CLUSTER and VM_CLONE orders with
     * releaseResource true, the servers are deleted too: all of the order's servers for CREATE and
     * VM_CLONE, only created ones for CLUSTER, skipping those already Deleted.
     */
    public void cancel(String orderId, Boolean releaseResource) {
        Order order = orderMapper.selectByPrimaryKey(orderId);
        if (order == null) {
            F2CException.throwException("不存在订单:" + orderId);
        }
        try {
            order.setStatus(OrderConstants.Status.CANCELED.toString());
            orderMapper.updateByPrimaryKeySelective(order);
            OrderItemExample sfOrderItemExample = new OrderItemExample();
            sfOrderItemExample.createCriteria().andOrderIdEqualTo(order.getId());
            List<OrderItem> orderItemList = orderItemMapper.selectByExample(sfOrderItemExample);
            List<String> orderItemIds = new ArrayList<>();
            for (OrderItem orderItem : orderItemList) {
                orderItemIds.add(orderItem.getId());
                orderItem.setStatus(OrderConstants.Status.CANCELED.toString());
                orderItemMapper.updateByPrimaryKey(orderItem);
                this.saveOrderItemLog(orderItem.getId(), null, "作废订单", "", false);
            }
            releaseResourceAllocate(orderItemIds);
            ipPoolService.releaseOrderIpsNoResource(orderId);
            vmService.deleteOrderCheck(orderId, null);
            if ((StringUtils.equals(order.getType(), OrderConstants.Type.CREATE.toString()) ||
                    StringUtils.equals(order.getType(), OrderConstants.Type.CLUSTER.toString()) ||
                    StringUtils.equals(order.getType(), OrderConstants.Type.VM_CLONE.toString())) && releaseResource) {
                List<CloudServer> cloudServers;

                if (StringUtils.equalsAny(order.getType(), OrderConstants.Type.CREATE.toString(), OrderConstants.Type.VM_CLONE.toString())) {
                    cloudServers = cloudServerService.getCloudServerByOrderId(order.getId());
                } else {
                    cloudServers = cloudServerService.getCreatedCloudServerByOrderId(order.getId());
                }
                for (CloudServer cloudServer : cloudServers) {
                    if (!StringUtils.equals(cloudServer.getInstanceStatus(), ServerConstants.Status.Deleted.name())) {
                        cloudServerService.deleteInstance(cloudServer);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("作废订单失败, OrderId: " + order.getId(), e);
            throw e;
        }

    }

    /**
     * Cart items use this synthetic order id, e.g. workspace "ws1" and user "u1" give "ws1+u1"; no
     * Order row is stored under it, and the cart-clearing methods match it by its "workspace+"
     * prefix or "+user" suffix.
     */
    private String getCartOrderId() {
        return SessionUtils.getWorkspaceId() + "+" + SessionUtils.getUser().getId();
    }

    public List<OrderItemWithBLOBs> getMyCart() {
        String orderId = getCartOrderId();
        OrderItemExample example = new OrderItemExample();
        example.createCriteria().andOrderIdEqualTo(orderId).andStatusEqualTo(OrderConstants.Status.DRAFT.name());
        // Sorted by cart index first, with creation time as a tiebreak.
        example.setOrderByClause("cart_index,create_time asc");
        return orderItemMapper.selectByExampleWithBLOBs(example);
    }

    //可填写多值的参数
    private Set<String> nameWithComma = new HashSet<String>() {{
        add("hostname");
        add("vmName");
        add("manualIp");
        add("selectIps");
        add("remark");
    }};

    /**
     * Adds a product to the session user's cart as count separate DRAFT items of count 1, numbered
     * from the current highest cart index. Each item's launch configuration is narrowed by
     * dealWithCommaValue to its own value, e.g. count 3 with hostname "a,b" gives a, b, b. Every
     * item is processed by addAdminProperty and allocated before insert, and all names are checked
     * together. On failure, reservations of all created ids are released.
     */
    public List<OrderItemWithBLOBs> addToCart(OrderItemDTO orderItemDTO) {
        List<String> orderItemIds = new ArrayList<>();
        String workspaceId = SessionUtils.getWorkspaceId();
        String orderId = getCartOrderId();
        try {
            Integer cartIndex = extOrderItemMapper.getMaxOrderItemIndex(orderId);
            if (cartIndex == null) {
                cartIndex = 0;
            }
            int count = orderItemDTO.getCount();
            // The DTO's count is forced to 1 here, so each stored item gets count 1 from the DTO
            // later in the loop.
            orderItemDTO.setCount(1);

            List<TagMapping> mappings = orderItemDTO.getTagMappings();
            if (mappings == null) {
                mappings = new ArrayList<>();
            }
            List<OrderApplyRequest.OrderTagMapping> orderTagMappings = mappings.stream().map(
                    (tagMapping) -> {
                        OrderApplyRequest.OrderTagMapping oo = new OrderApplyRequest.OrderTagMapping();
                        oo.setTagKey(tagMapping.getTagKey());
                        oo.setTagValueId(tagMapping.getTagValueId());
                        return oo;
                    }
            ).collect(Collectors.toList());
            List<OrderItemVmNameCheckDTO> vmNameCheckDTOS = new ArrayList<>();
            //把一个机器数量为n的产品设置为n个机器数量为1的产品
            for (int i = 0; i < count; i++) {
                cartIndex++;
                String orderItemId = UUIDUtil.newUUID();
                orderItemIds.add(orderItemId);
                ProductDTO product = new ProductDTO();
                // Each iteration copies the product and parses the original launch configuration
                // again, so value i is picked from the full list rather than from an earlier
                // narrowed copy.
                BeanUtils.copyBean(product, orderItemDTO.getProduct());
                // 同一订单的多个的IP段、主机名、云主机名、备注等需要拆分为多份
                JSONArray productJsonArray = JSONArray.parseArray(product.getLaunchConfiguration());
                this.dealWithCommaValue(productJsonArray, i);
                product.setLaunchConfiguration(productJsonArray.toString());

                OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
                orderItemWithBLOBs.setId(orderItemId);
                orderItemWithBLOBs.setOrderId(orderId);
                orderItemWithBLOBs.setProductId(product.getId());
                // Each item gets its own list of the tag mappings, which is passed to
                // addAdminProperty and then stored as the item's tags.
                List<OrderApplyRequest.OrderTagMapping> tagMappingsToSave = new ArrayList<>();
                tagMappingsToSave.addAll(orderTagMappings);

                OrderItemVmNameCheckDTO vmNameCheckDTO = productService.addAdminProperty(product.getId(), orderId, orderItemId, product.getLaunchConfiguration(), 1, tagMappingsToSave);
                if (vmNameCheckDTO == null) {
                    F2CException.throwException("解析产品配置失败");

                }
                String details = vmNameCheckDTO.getLaunchConfiguration();
                orderItemWithBLOBs.setDetails(details);
                orderItemWithBLOBs.setTags(JSON.toJSONString(tagMappingsToSave));
                orderItemWithBLOBs.setCustomData(orderItemDTO.getCustomData());
                orderItemWithBLOBs.setStatus(OrderConstants.Status.DRAFT.name());
                //设置为1
                orderItemWithBLOBs.setCount(orderItemDTO.getCount());
                orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.toString());
                orderItemWithBLOBs.setCartIndex(cartIndex);

                resourcePoolService.allocateResource(orderItemWithBLOBs, workspaceService.selectWorkspaceById(workspaceId));
                orderItemMapper.insertSelective(orderItemWithBLOBs);

                vmNameCheckDTOS.add(vmNameCheckDTO);
            }
            // Names of all new cart items are checked in one call under the cart order id, after
            // every row is inserted.
            vmService.checkOrderVmNamesExists(vmNameCheckDTOS, orderId, false);
            OrderItemExample example = new OrderItemExample();
            example.createCriteria().andIdIn(orderItemIds);
            example.setOrderByClause("cart_index,create_time asc");

            return orderItemMapper.selectByExampleWithBLOBs(example);
        } catch (Exception e) {
            for (int i = 0; i < orderItemIds.size(); i++) {
                vmService.releasePreHandled(orderItemIds.get(i));
            }
            LogUtil.error(e.getMessage(), e);
            throw e;
        }


    }

    /**
     * Narrows multi-valued fields to the value for machine index: an array becomes a one-element
     * array and a comma string becomes one piece, taking the element at index or the last one when
     * index is past the end. E.g. "a,b" gives "a" for 0 and "b" for 1 or 2. Null or empty values
     * stay unchanged, other value types throw, and "network" fields are processed recursively
     * through each array in their "$children" object.
     */
    private void dealWithCommaValue(JSONArray productJsonArray, int index) {
        for (int i = 0; i < productJsonArray.size(); i++) {
            JSONObject item = productJsonArray.getJSONObject(i);
            String name = item.getString("name");
            if (nameWithComma.contains(name)) {
                String valueField = "value";
                Object value = item.get(valueField);
                if (value == null) {
                    continue;
                }
                if (value instanceof JSONArray) {
                    JSONArray v = (JSONArray) value;
                    if (v.size() == 0) {
                        continue;
                    }
                    if (v.size() <= index) {
                        item.put(valueField, new JSONArray() {{
                            add((v).get(Math.max(v.size() - 1, 0)));
                        }});
                    } else {
                        item.put(valueField, new JSONArray() {{
                            add((v).get(index));
                        }});
                    }
                } else if (value instanceof String) {
                    String[] values = StringUtils.split((String) value, ',');
                    if (values.length == 0) {
                        continue;
                    }
                    if (values.length <= index) {
                        item.put(valueField, values[Math.max(values.length - 1, 0)]);
                    } else {
                        item.put(valueField, values[index]);
                    }
                } else {
                    throw new RuntimeException(String.format("无法识别的参数类型：%s = %s", name, value));
                }
            }
            if ("network".equals(name)) {
                JSONObject childMap = item.getJSONObject("$children");
                childMap.keySet().forEach((key) -> {
                    dealWithCommaValue(childMap.getJSONArray(key), index);
                });
            }
        }
    }

    /**
     * Saves an item whose details are rebuilt from its current details, count and tags: a blank id
     * gets a new UUID and an insert, otherwise a full update including BLOB columns. Reservations
     * already held under the id are released first so addAdminProperty and allocation start clean.
     * When addAdminProperty returns null, details are saved as an empty string and no name check
     * runs. On failure the id's reservations are released again and the exception rethrown.
     */
    public OrderItemWithBLOBs reSaveOrderItem(OrderItemWithBLOBs orderItemWithBLOBs) {
        String orderItemId = orderItemWithBLOBs.getId();
        boolean newOrderItem = false;
        if (StringUtils.isBlank(orderItemId)) {
            newOrderItem = true;
            orderItemId = UUIDUtil.newUUID();
        }

        try {
            orderItemWithBLOBs.setId(orderItemId);
            orderItemWithBLOBs.setCreateTime(new Date());
            String workspaceId = SessionUtils.getWorkspaceId();
            String orderId = orderItemWithBLOBs.getOrderId();
            String productId = orderItemWithBLOBs.getProductId();
            this.vmService.releasePreHandled(orderItemId);
            List<OrderApplyRequest.OrderTagMapping> orderTagMappings = JSONArray.parseArray(orderItemWithBLOBs.getTags(), OrderApplyRequest.OrderTagMapping.class);
            String details = "";
            OrderItemVmNameCheckDTO vmNameCheckDTO = productService.addAdminProperty(productId, orderId, orderItemId, orderItemWithBLOBs.getDetails(), orderItemWithBLOBs.getCount(), orderTagMappings);
            if (vmNameCheckDTO != null) {
                details = vmNameCheckDTO.getLaunchConfiguration();
                vmService.checkVmNameExists(vmNameCheckDTO.getAccountId(), vmNameCheckDTO.getVmNames(), vmNameCheckDTO.getVmCount(), orderId, orderItemId);
            }
            orderItemWithBLOBs.setTags(JSON.toJSONString(orderTagMappings));
            orderItemWithBLOBs.setDetails(details);
            resourcePoolService.allocateResource(orderItemWithBLOBs, workspaceService.selectWorkspaceById(workspaceId));
            if (newOrderItem) {
                orderItemMapper.insert(orderItemWithBLOBs);
            } else {
                orderItemMapper.updateByPrimaryKeyWithBLOBs(orderItemWithBLOBs);
            }
            return orderItemWithBLOBs;

        } catch (Exception e) {
            this.vmService.releasePreHandled(orderItemId);
            LogUtil.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Re-saves an edited item in its own READ_COMMITTED transaction. The submitted details are
     * first validated as the product's launch configuration against resource-pool tags. An
     * existing item has its allocation released before new details, tags, custom data and count
     * are computed and it is reallocated in the DTO's workspace. A missing item is built from the
     * DTO's ids. The returned name DTO carries the item id for a later combined name check.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_COMMITTED)
    public OrderItemVmNameCheckDTO updateOrderItemReturnVmNames(OrderItemDTO orderItemDTO) {
        String productId = orderItemDTO.getProductId();
        Product dbProduct = productService.getProductById(productId);
        JSONObject product = (JSONObject)JSONObject.toJSON(dbProduct);
        product.put("launchConfiguration",orderItemDTO.getDetails());
        resourcePoolTagService.validateResourcePoolTags(product.toJSONString());
        String orderItemId = orderItemDTO.getId();
        List<TagMapping> mappings = orderItemDTO.getTagMappings();
        if (mappings == null) {
            mappings = new ArrayList<>();
        }
        OrderItemWithBLOBs orderItemWithBLOBs = orderItemMapper.selectByPrimaryKey(orderItemId);
        if (orderItemWithBLOBs == null) {
            orderItemWithBLOBs = new OrderItemWithBLOBs();
            orderItemWithBLOBs.setOrderId(orderItemDTO.getOrderId());
            orderItemWithBLOBs.setId(orderItemId);
        } else {
            List<String> orderItemIds = new ArrayList<>(1);
            orderItemIds.add(orderItemId);
            this.releaseResourceAllocate(orderItemIds);
        }
        orderItemWithBLOBs.setProductId(productId);
        List<OrderApplyRequest.OrderTagMapping> dealedMappings = mappings.stream().map(
                (tagMapping) -> {
                    OrderApplyRequest.OrderTagMapping oo = new OrderApplyRequest.OrderTagMapping();
                    oo.setTagKey(tagMapping.getTagKey());
                    oo.setTagValueId(tagMapping.getTagValueId());
                    return oo;
                }
        ).collect(Collectors.toList());
        OrderItemVmNameCheckDTO vmNameCheckDTO = productService.addAdminProperty(productId, orderItemWithBLOBs.getOrderId(), orderItemId, orderItemDTO.getDetails(), orderItemDTO.getCount(), dealedMappings);
        vmNameCheckDTO.setOrderItemId(orderItemId);
        if (vmNameCheckDTO != null) {
            orderItemWithBLOBs.setDetails(vmNameCheckDTO.getLaunchConfiguration());
        }
        orderItemWithBLOBs.setTags(JSON.toJSONString(dealedMappings));
        orderItemWithBLOBs.setCustomData(orderItemDTO.getCustomData());
        orderItemWithBLOBs.setCount(orderItemDTO.getCount());
        orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.toString());

        resourcePoolService.allocateResource(orderItemWithBLOBs, workspaceService.selectWorkspaceById(orderItemDTO.getWorkspaceId()));
        orderItemMapper.updateByPrimaryKeySelective(orderItemWithBLOBs);
        return vmNameCheckDTO;
    }

    /**
     * Rejects an empty list, then releases the items' reservations and deletes those of them still
     * in DRAFT.
     */
    public void clearCart(List<String> orderItemIds) {
        if (CollectionUtils.isEmpty(orderItemIds)) {
            throw new RuntimeException("orderItemIds 不能为空");
        }
        releaseResourceAllocateAndOrderItem(orderItemIds);
    }

    /**
     * Turns cart items into a new CREATE order. Each item's allocation and name check are moved to
     * the new order, and the item is re-pointed to it with status UNCHECKED. The order row is
     * inserted after the loop, so the description of the last item is the one kept. validateQuota
     * with a null item then reads all moved items from the database, before specs are saved and
     * the vm_create process starts.
     */
    public void submitCart(List<OrderItemDTO> orderItemDTOS, Long startTime) throws Exception {
        Order order = createOrder(OrderConstants.Type.CREATE, null, startTime);
        for (OrderItemDTO orderItemDTO : orderItemDTOS) {
            resourceAllocateService.updateorderAllocalte(order.getId(), orderItemDTO);
            order.setDescription(orderItemDTO.getDescription());
            OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
            orderItemWithBLOBs.setId(orderItemDTO.getId());
            orderItemWithBLOBs.setOrderId(order.getId());
            orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
            orderItemMapper.updateByPrimaryKeySelective(orderItemWithBLOBs);
            vmService.updateOrderCheck(order.getId(), orderItemDTO.getId());
        }
        orderMapper.insertSelective(order);
        validateQuota(order, null);
        orderItemSepcService.saveOrderItemSpecs(order, null);
        createProcess(order.getProcessId(), order.getId(), order.getApplyUser());
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "提交虚拟机申请清单", ResourceTypeConstants.VM_ORDER.name(), "新建", "");
    }

    /**
     * Throws a checked exception when the session user has no task in the given process.
     */
    public void checkOwner(String processId) throws Exception {
        String user = SessionUtils.getUser().getId();
        FlowTask lastTaskByAssignee = taskService.getLastTaskByAssignee(processId, user);
        if (lastTaskByAssignee == null) {
            throw new Exception("当前用户没有操作此订单的权限");
        }
    }

    /**
     * Counts orders visible to the caller's role: admins see all orders, org admins their
     * organization's and users their workspace's. Later matching checks replace earlier results. A
     * role matching none sees zero orders. The three entries are the total, the UNCHECKED count
     * and the REJECTED count.
     */
    public List<DashBoardTextDTO> dashboard() {
        ArrayList<DashBoardTextDTO> dtos = new ArrayList<>();
        String parentRoleId = SessionUtils.getUser().getParentRoleId();
        List<Order> orders = new ArrayList<>();
        if (roleCommonService.isExtendAdmin(parentRoleId)) {
            orders = searchOrder(new OrderSearchRequest());
        }
        if (roleCommonService.isExtendOrgAdmin(parentRoleId)) {
            OrderSearchRequest request = new OrderSearchRequest();
            String organizationId = SessionUtils.getOrganizationId();
            request.setOrganizationId(organizationId);
            orders = searchOrder(request);
        }
        if (roleCommonService.isExtendUser(parentRoleId)) {
            OrderSearchRequest request = new OrderSearchRequest();
            String workspaceId = SessionUtils.getWorkspaceId();
            request.setWorkspaceId(workspaceId);
            orders = searchOrder(request);
        }
        int uncheckedCount = 0;
        int rejectedCount = 0;
        for (Order order : orders) {
            if (StringUtils.equals(OrderConstants.Status.UNCHECKED.name(), order.getStatus())) {
                uncheckedCount++;
            }
            if (StringUtils.equals(OrderConstants.Status.REJECTED.name(), order.getStatus())) {
                rejectedCount++;
            }
        }
        dtos.add(new DashBoardTextDTO("订单数", orders.size(), DashboardColor.BLACK.getColor()));
        dtos.add(new DashBoardTextDTO("审批中", uncheckedCount, DashboardColor.BLACK.getColor()));
        dtos.add(new DashBoardTextDTO("已驳回", rejectedCount, DashboardColor.RED.getColor()));

        return dtos;
    }

    public String getOrderIdByOrderItemId(String orderItemId) {
        OrderItemWithBLOBs itemWithBLOBs = orderItemMapper.selectByPrimaryKey(orderItemId);
        if (itemWithBLOBs != null) {
            return itemWithBLOBs.getOrderId();
        }
        return null;
    }

    /**
     * Enrichment applies only to CREATE orders with items; any exception is logged and the order
     * is returned as far as it was enriched.
     */
    private OrderDTO setOrderInfo(OrderDTO orderDTO) {
        try {
            if (OrderConstants.Type.CREATE.name().equals(orderDTO.getType()) && !CollectionUtils.isEmpty(orderDTO.getOrderItemList())) {
                setResourceTagOptionList(orderDTO);
                setMiddlewareName(orderDTO);
            }
        } catch (Exception e) {
            LogUtil.error("setOrderInfo error, orderId:" + orderDTO.getId(), e);
        }
        return orderDTO;
    }

    /**
     * For launch configuration fields whose name contains "resource_pool_tag_" and that have no
     * options, adds a single option labelled from the resource-pool tag table. Tags are grouped by
     * parent into id-to-value maps. E.g. field "resource_pool_tag_zone" with value "t1" looks up
     * parent "zone" and id "t1", and an unknown id gets the fixed invalid-tag label.
     */
    private void setResourceTagOptionList(OrderDTO orderDTO) {
        Map<String, Map<String, String>> tagMap = resourcePoolTagMapper.selectByExample(null)
                .stream()
                .filter(resourcePoolTag -> !StringUtils.isEmpty(resourcePoolTag.getParent()))
                .collect(Collectors.groupingBy(resourcePoolTag -> resourcePoolTag.getParent(), Collectors.toMap(resourcePoolTag -> resourcePoolTag.getId(), resourcePoolTag -> resourcePoolTag.getTagValue())));
        for (OrderItemDTO orderItemDTO : orderDTO.getOrderItemList()) {
            String launchConfiguration = orderItemDTO.getDetails();
            String resourcePoolTagPrefix = "resource_pool_tag_";

            if (!StringUtils.isEmpty(launchConfiguration)) {
                JSONArray jsonArray = JSON.parseArray(launchConfiguration);
                for (int i = 0, j = jsonArray.size(); i < j; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    JSONArray optionList = jsonObject.getJSONArray("optionList");
                    if (!StringUtils.isEmpty(name) && name.contains(resourcePoolTagPrefix) && (optionList == null || optionList.size() == 0)) {
                        Map<String, String> tagValueMap = tagMap.getOrDefault(name.replace(resourcePoolTagPrefix, ""), new HashMap<>());
                        JSONObject tagObj = new JSONObject();
                        // The option object uses the field's own valueField and textField names as
                        // keys, so it matches whatever keys the field declares.
                        tagObj.put(jsonObject.getString("valueField"), jsonObject.getString("value"));
                        tagObj.put(jsonObject.getString("textField"), tagValueMap.getOrDefault(jsonObject.getString("value"), "无效的标签"));
                        JSONArray tagArray = new JSONArray();
                        tagArray.add(tagObj);
                        jsonObject.put("optionList", tagArray);
                    }
                }
                orderItemDTO.setDetails(jsonArray.toJSONString());
            }
        }
    }

    /**
     * Fills blank middleware names in each item's selectMiddlewareList from the Middleware table
     * by id; unknown ids get a placeholder named with the fixed invalid-middleware label. Blank
     * parameter names are filled from the middleware's parameter definitions by case-insensitive
     * key match, taking the first match. Items whose customData is non-empty are always
     * re-serialized.
     */
    private void setMiddlewareName(OrderDTO orderDTO) {
        Map<String, Middleware> middlewareMap = middlewareMapper.selectByExample(null)
                .stream()
                .collect(Collectors.toMap(Middleware::getId, middleware -> middleware));
        for (OrderItemDTO orderItemDTO : orderDTO.getOrderItemList()) {
            String customData = orderItemDTO.getCustomData();
            if (!StringUtils.isEmpty(customData)) {
                JSONObject jsonObject = JSON.parseObject(customData);
                if (!StringUtils.isEmpty(jsonObject.getString("selectMiddlewareList"))) {
                    JSONArray selectMiddlewareList = JSON.parseArray(jsonObject.getString("selectMiddlewareList"));
                    for (int i = 0, j = selectMiddlewareList.size(); i < j; i++) {
                        JSONObject selectMiddlewareListJSONObject = selectMiddlewareList.getJSONObject(i);
                        Middleware middleware = middlewareMap.getOrDefault(selectMiddlewareListJSONObject.getString("id"), new Middleware() {{
                            setName("无效的中间件");
                        }});

                        if (StringUtils.isEmpty(selectMiddlewareListJSONObject.getString("name"))) {
                            selectMiddlewareListJSONObject.put("name", middleware.getName());
                        }
                        JSONArray parameters = selectMiddlewareListJSONObject.getJSONArray("parameters");
                        if (parameters != null && parameters.size() > 0 && !StringUtils.isEmpty(middleware.getParameter())) {
                            JSONArray parameterArray = JSON.parseArray(middleware.getParameter());
                            for (int k = 0, m = parameters.size(); k < m; k++) {
                                JSONObject paramItem = parameters.getJSONObject(k);
                                if (StringUtils.isEmpty(paramItem.getString("name"))) {
                                    for (int p = 0, q = parameterArray.size(); p < q; p++) {
                                        JSONObject parameterArrayJSONObject = parameterArray.getJSONObject(p);
                                        if (StringUtils.equalsIgnoreCase(parameterArrayJSONObject.getString("key"), paramItem.getString("key"))) {
                                            paramItem.put("name", parameterArrayJSONObject.getString("name"));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    jsonObject.put("selectMiddlewareList", selectMiddlewareList);
                }
                orderItemDTO.setCustomData(jsonObject.toJSONString());
            }
        }
    }

    /**
     * Selective updates leave fields that are null in each given item unchanged.
     */
    public void updateOrderItem(List<OrderItemWithBLOBs> orderItems) {
        if (!CollectionUtils.isEmpty(orderItems)) {
            orderItems.forEach(orderItemMapper::updateByPrimaryKeySelective);
        }
    }

    public void releaseWorkspaceOrder(String workspaceId) {
        extOrderMapper.releaseOrder(workspaceId);
    }

    public void clearCartOfWorkspace(String workspaceId) {
        OrderItemExample orderItemExample = new OrderItemExample();
        // The LIKE pattern "workspaceId+%" matches every cart order id of the workspace, whatever
        // the user.
        orderItemExample.createCriteria().andOrderIdLike(workspaceId + "+" + "%");
        List<OrderItem> orderItems = orderItemMapper.selectByExample(orderItemExample);
        List<String> orderItemIds = orderItems.stream().map(orderItem -> orderItem.getId()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orderItemIds)) {
            releaseResourceAllocateAndOrderItem(orderItemIds);
        }
    }

    public void clearCartOfUser(String userId) {
        OrderItemExample orderItemExample = new OrderItemExample();
        // The LIKE pattern "%+userId" matches the user's cart order id in every workspace.
        orderItemExample.createCriteria().andOrderIdLike("%+" + userId);
        List<OrderItem> orderItems = orderItemMapper.selectByExample(orderItemExample);
        List<String> orderItemIds = orderItems.stream().map(orderItem -> orderItem.getId()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orderItemIds)) {
            releaseResourceAllocateAndOrderItem(orderItemIds);
        }
    }

    /**
     * Releases allocations, IPs and VM name checks for all given ids, then deletes only those rows
     * still in DRAFT, so submitted items keep their rows.
     */
    private void releaseResourceAllocateAndOrderItem(List<String> orderItemIds) {
        releaseResourceAllocate(orderItemIds);
        ipPoolService.releaseOrderItemIps(orderItemIds);
        vmService.deleteOrderCheck(orderItemIds);
        OrderItemExample example = new OrderItemExample();
        example.createCriteria().andStatusEqualTo(OrderConstants.Status.DRAFT.name()).andIdIn(orderItemIds);
        orderItemMapper.deleteByExample(example);
    }

    /**
     * Each allocation is removed by item id with a null order id.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public void releaseResourceAllocate(List<String> orderItemIds) {
        orderItemIds.forEach((orderItemId) -> resourceAllocateService.deleteAllocate(null, orderItemId));
    }

    public Order getOrder(String orderId) {
        return orderMapper.selectByPrimaryKey(orderId);
    }

    public OrderItemWithBLOBs getOrderItem(String orderItemId) {
        return orderItemMapper.selectByPrimaryKey(orderItemId);
    }

    public List<OrderItem> getOrderItemsByOrderId(String orderId) {
        OrderItemExample example = new OrderItemExample();
        example.createCriteria().andOrderIdEqualTo(orderId);
        return orderItemMapper.selectByExample(example);
    }

    /**
     * Copies an order as a new UNCHECKED order of the session user with a new id, process id and
     * start time 100, and inserts it before its items. Each item's id is cleared so
     * reSaveOrderItem inserts it under a new UUID with recomputed details and allocation. Quota is
     * then validated over all new items read from the database, and a vm_create process is
     * started. On failure, reservations of the items copied so far are released.
     */
    public void copyOrder(OrderDTO orderDTO) throws Exception {
        String orderId = IDGenerator.newBusinessId("vm", SessionUtils.getUser().getWorkspaceId());
        List<String> orderItemIds = new ArrayList<>();
        try {
            orderDTO.setId(orderId);
            orderDTO.setStartTime(100L);
            orderDTO.setApplyUser(SessionUtils.getUser().getId());
            orderDTO.setProcessId(UUIDUtil.newUUID());
            orderDTO.setCreateTime(System.currentTimeMillis());
            orderDTO.setWorkspaceId(SessionUtils.getWorkspaceId());
            orderDTO.setStatus(OrderConstants.Status.UNCHECKED.name());
            orderMapper.insertSelective(orderDTO);
            for (int i = 0; i < orderDTO.getOrderItemList().size(); i++) {
                OrderItemWithBLOBs orderItemWithBLOBs = orderDTO.getOrderItemList().get(i);
                orderItemWithBLOBs.setId(null);
                orderItemWithBLOBs.setOrderId(orderId);
                orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
                orderItemWithBLOBs = this.reSaveOrderItem(orderItemWithBLOBs);
                orderItemIds.add(orderItemWithBLOBs.getId());
            }
            validateQuota(orderDTO, null);
            createProcess(orderDTO.getProcessId(), orderDTO.getId(), orderDTO.getApplyUser());
            OperationLogService.log(workspaceService.selectWorkspaceById(orderDTO.getWorkspaceId()), SessionUtils.getUser(), orderDTO.getId(), "虚拟机申请", ResourceTypeConstants.VM_ORDER.name(), "新建", "");
        } catch (Exception e) {
            for (int i = 0; i < orderItemIds.size(); i++) {
                vmService.releasePreHandled(orderItemIds.get(i));
            }
            LogUtil.error("复制虚拟机订单失败" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Creates a DEPLOY_MIDDLEWARE order with one item per middleware and server pair, e.g. 2
     * middleware on 3 servers give 6 items. Each item holds the middleware JSON as details and is
     * linked to its server. Admin applicants get an APPROVED order under workspace "root" and no
     * process, while others start a vm_deploy_middleware process.
     */
    public void createDeployMiddlewareOrder(DeployMiddlewareRequest deployMiddlewareRequest) {
        List<Middleware> middlewareList = deployMiddlewareRequest.getMiddlewareList();
        List<VmCloudServerDTO> servers = deployMiddlewareRequest.getServers();
        if (CollectionUtils.isEmpty(servers) || CollectionUtils.isEmpty(middlewareList)) {
            F2CException.throwException("虚拟机 或者 中间件 为空，请检查参数！");
        }
        Order order = createOrder(OrderConstants.Type.DEPLOY_MIDDLEWARE, "部署中间件", System.currentTimeMillis());
        if (RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            order.setStatus(OrderConstants.Status.APPROVED.name());
            order.setWorkspaceId("root");
        }
        orderMapper.insertSelective(order);
        String applyUser = SessionUtils.getUser().getId();
        for (Middleware middleware : deployMiddlewareRequest.getMiddlewareList()) {
            for (VmCloudServerDTO serverDTO : deployMiddlewareRequest.getServers()) {
                OrderItemWithBLOBs orderItemWithBLOBs = new OrderItemWithBLOBs();
                orderItemWithBLOBs.setId(UUIDUtil.newUUID());
                orderItemWithBLOBs.setOrderId(order.getId());
                orderItemWithBLOBs.setDetails(JSONObject.toJSONString(middleware));
                orderItemWithBLOBs.setStatus(OrderConstants.Status.UNCHECKED.name());
                orderItemWithBLOBs.setResourceType(ProductConstants.ResourceType.vm.name());
                orderItemMapper.insertSelective(orderItemWithBLOBs);

                OrderItemResource resource = new OrderItemResource();
                resource.setResourceId(serverDTO.getId());
                resource.setOrderId(order.getId());
                resource.setOrderItemId(orderItemWithBLOBs.getId());
                orderItemResourceMapper.insert(resource);
            }
        }

        if (!RoleConstants.Id.ADMIN.name().equals(SessionUtils.getUser().getParentRoleId())) {
            processService.createProcess(ModelConstants.MODEL_ID.vm_deploy_middleware.name(), order.getProcessId(), applyUser, order.getId(), moduleId);
        }
        OperationLogService.log(workspaceService.selectWorkspaceById(order.getWorkspaceId()), SessionUtils.getUser(), order.getId(), "部署中间件", ResourceTypeConstants.VM_ORDER.name(), "部署中间件", "");
    }

    /**
     * Returns the given VM row, or for a missing one a placeholder with the order's applicant and,
     * when the cloud server row exists, its id.
     */
    private VmCloudServer recycleNullVmCloudServer(VmCloudServer currentServer, Order order, String serverId) {
        if (currentServer == null) {
            currentServer = new VmCloudServer();
            currentServer.setApplyUser(order.getApplyUser());
            CloudServer cloudServer = cloudServerMapper.selectByPrimaryKey(serverId);
            if (cloudServer != null) {
                currentServer.setCloudServerId(cloudServer.getId());
            }
        }
        return currentServer;
    }

    /**
     * Re-saves each edited item through updateOrderItemReturnVmNames, then checks all their VM
     * names together under the order id, with the final flag set to true. The combined check is
     * skipped when order is null, and an empty list does nothing.
     */
    public void updateOrderItems(Order order, List<OrderItemDTO> orderItems) {
        List<OrderItemVmNameCheckDTO> vmNameCheckDTOS = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(orderItems)) {
            for (OrderItemDTO orderItem : orderItems) {
                OrderItemVmNameCheckDTO vmNameCheckDTO = this.updateOrderItemReturnVmNames(orderItem);
                vmNameCheckDTOS.add(vmNameCheckDTO);
            }
            if(order!=null){
                vmService.checkOrderVmNamesExists(vmNameCheckDTOS, order.getId(), true);
            }
        }
    }

}
