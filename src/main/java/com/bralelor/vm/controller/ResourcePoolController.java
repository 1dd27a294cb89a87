/*
 * Serves the REST endpoints for resource pools: paging, creating, editing, copying and
 * batch-creating pools, reading capacity, networks, IP pools and IPs for a launch configuration,
 * and allocating pools to workspaces. Most handlers check their input and hand off to
 * ResourcePoolService. add turns a raw JSON body into a ResourcePool, saves it, then writes its
 * tag mapping and permission tree; update and copy run through that same method. batchSave copies
 * one launch configuration per selected network, so each network becomes its own pool. The static
 * defaults below stand in whenever a request leaves a capacity limit blank.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.WorkspaceMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.ResultHolder;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpPool;
import com.bralelor.vm.base.mapper.ProductMapper;
import com.bralelor.vm.dto.ResourcePoolDTO;
import com.bralelor.vm.dto.request.CloudNetworkRequest;
import com.bralelor.vm.dto.request.GetResourcePoolFromLaunchConfigurationRequest;
import com.bralelor.vm.service.PluginService;
import com.bralelor.vm.service.ResourcePoolService;
import com.bralelor.vm.service.ResourcePoolTagService;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import io.swagger.annotations.Api;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("resource-pool")
@Api(tags = "资源池管理")
public class ResourcePoolController {
    /**
     * Default used by add and batchSave when a request's max-used percentage is blank. These are
     * public, non-final statics, so code elsewhere can reassign them at runtime and change the
     * default for later requests.
     */
    public static Integer CPU_MAX_USE_PERCENTAGE = 100;
    public static Integer MEM_MAX_USE_PERCENTAGE = 100;
    public static Integer STORAGE_MAX_USE_PERCENTAGE = 100;
    /**
     * Config ratios default to null, so a blank ratio in the request leaves the pool's ratio unset
     * rather than zero.
     */
    public static Integer CPU_CONFIG_RATIO = null;
    public static Integer MEM_CONFIG_RATIO = null;
    public static Integer STORAGE_CONFIG_RATIO = null;

    @Resource
    private ResourcePoolService resourcePoolService;

    @Resource
    private ResourcePoolTagService resourcePoolTagService;
    @Resource
    private WorkspaceMapper workspaceMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private PluginService pluginService;
    @Resource
    private CloudAccountService cloudAccountService;

    /**
     * goPage and pageSize go straight to the service, which does its own paging; the body carries
     * only the filter fields.
     */
    @PostMapping("list/{goPage}/{pageSize}")
    @RequiresPermissions("RESOURCE_POOL:READ")
    public Object list(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody ResourcePoolDTO resourcePoolDTO) {
        return resourcePoolService.listResourcePool(resourcePoolDTO, goPage, pageSize);
    }

    @GetMapping("delete/{id}")
    @RequiresPermissions("RESOURCE_POOL:READ+DELETE")
    public void delete(@PathVariable String id) {
        resourcePoolService.deleteResourcePool(id);
    }

    @PostMapping("add")
    @RequiresPermissions("RESOURCE_POOL:READ+ADD")
    public ResourcePool add(@RequestBody String sfProductsStr) {
        // The body is parsed by hand and every field is read by key, so unknown keys are ignored
        // and missing ones come back as null.
        JSONObject json = JSON.parseObject(sfProductsStr);
        // A non-blank id is kept as given; a blank or missing one is replaced by a fresh UUID.
        // Whether the save then inserts or updates is left to saveResourcePool.
        String id = StringUtils.isNotBlank(json.getString("id")) ? json.getString("id") : UUIDUtil.newUUID();
        ResourcePool resourcePool = new ResourcePool();
        resourcePool.setId(id);
        resourcePool.setName(json.getString("name"));
        resourcePool.setDescription(json.getString("description"));
        resourcePool.setAccountId(json.getString("accountId"));
        // Limits are read as strings so that a blank value can fall back to a default. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException before anything is
        // saved.
        String cpuMaxUsedPercentage = json.getString("cpuMaxUsedPercentage");
        String memMaxUsedPercentage = json.getString("memMaxUsedPercentage");
        String storageMaxUsedPercentage = json.getString("storageMaxUsedPercentage");
        String cpuConfigRatio = json.getString("cpuConfigRatio");
        String memConfigRatio = json.getString("memConfigRatio");
        String storageConfigRatio = json.getString("storageConfigRatio");
        // getBooleanValue gives false when the key is missing, so capacity checking stays off
        // unless the request turns it on.
        boolean enableCapacityCheck = json.getBooleanValue("enableCapacityCheck");
        // Example: cpuMaxUsedPercentage "80" stores 80, while "" or a missing key stores
        // CPU_MAX_USE_PERCENTAGE, which is 100.
        resourcePool.setCpuMaxUsedPercentage(StringUtils.isNotBlank(cpuMaxUsedPercentage) ? Integer.valueOf(cpuMaxUsedPercentage) : CPU_MAX_USE_PERCENTAGE);
        resourcePool.setMemMaxUsedPercentage(StringUtils.isNotBlank(memMaxUsedPercentage) ? Integer.valueOf(memMaxUsedPercentage) : MEM_MAX_USE_PERCENTAGE);
        resourcePool.setStorageMaxUsedPercentage(StringUtils.isNotBlank(storageMaxUsedPercentage) ? Integer.valueOf(storageMaxUsedPercentage) : STORAGE_MAX_USE_PERCENTAGE);
        resourcePool.setCpuConfigRatio(StringUtils.isNotBlank(cpuConfigRatio) ? Integer.valueOf(cpuConfigRatio) : CPU_CONFIG_RATIO);
        resourcePool.setMemConfigRatio(StringUtils.isNotBlank(memConfigRatio) ? Integer.valueOf(memConfigRatio) : MEM_CONFIG_RATIO);
        resourcePool.setStorageConfigRatio(StringUtils.isNotBlank(storageConfigRatio) ? Integer.valueOf(storageConfigRatio) : STORAGE_CONFIG_RATIO);
        resourcePool.setEnableCapacityCheck(enableCapacityCheck);
        resourcePool.setLaunchConfiguration(json.getString("launchConfiguration"));
        // The pool row is saved first, because the tag mapping and the permissions below are both
        // keyed by resourcePool.getId().
        resourcePoolService.saveResourcePool(resourcePool);
        // saveTagMapping runs only when a tags key is present; a request without it never touches
        // the tag mapping.
        if (json.get("tags") != null) {
            List<String> tagsList = JSONObject.parseArray(json.getString("tags"), String.class);
            resourcePoolTagService.saveTagMapping(resourcePool.getId(), tagsList);
        }
        // Unlike tags, permissions are always saved: a missing permissions key passes an empty
        // list.
        if (json.get("permissions") != null) {
            List<TreeNode> permissions = JSONObject.parseArray(json.getString("permissions"), TreeNode.class);
            resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), permissions);
        } else {
            resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), Collections.emptyList());
        }
        return resourcePool;
    }

    @PostMapping("update")
    @RequiresPermissions("RESOURCE_POOL:READ+EDIT")
    public void update(@RequestBody String sfProductsStr) {
        // An edit runs the full add path, so the body must carry the existing id for that id to be
        // kept; the saved pool is not returned.
        this.add(sfProductsStr);
    }

    @PostMapping("batchSave")
    @RequiresPermissions("RESOURCE_POOL:READ+ADD")
    public Object batchSave(@RequestBody String sfProductsStr) {
        JSONObject json = JSON.parseObject(sfProductsStr);
        // launchConfiguration must be a JSON array here. A missing key gives null and the loop
        // throws NullPointerException, and any element that is not an object fails the cast.
        JSONArray originLaunchConfiguration = json.getJSONArray("launchConfiguration");
        for (Object it : originLaunchConfiguration) {
            JSONObject item = (JSONObject) it;
            // Every multiSelect item that already has an autoSelectAll key is forced to true,
            // whatever its earlier value; items without that key are left as they are.
            if (item != null && item.containsKey("inputType") && "multiSelect".equals(item.getString("inputType")) && null != item.get("autoSelectAll")) {
                item.put("autoSelectAll", true);
            }
        }
        // 根据 addType 对资源池进行不同逻辑的添加
        if ("network".equals(json.getString("addType"))) {
            // Only addType "network" does any work; every other value saves no pools and still
            // returns true. The modified configuration is turned into a string once, so that each
            // pool below can parse its own separate copy.
            String originConfigurationStr = originLaunchConfiguration.toString();
            JSONObject networkItem = pluginService.getLaunchConfigurationItem(originLaunchConfiguration, "network");
            // Without a network item there is nothing to split into pools, so the request is
            // refused.
            if (networkItem == null) {
                F2CException.throwException("Network Cannot Be Null !");
            }
            JSONArray values = networkItem.getJSONArray("valueObjArr");
            // Every name is checked before any pool is saved, so one clash stops the batch before
            // it writes anything. Example: networks with pool names A and B, where B is already
            // used, give the message listing B alone; two clashes are joined with 、.
            String alertErrorMess = values.stream().map(value -> {
                JSONObject valueObj = (JSONObject) value;
                String resourcePoolName = valueObj.getString("resourcePoolName");
                if (resourcePoolService.isResourcePoolNameUsed(resourcePoolName)) {
                    return resourcePoolName;
                }
                return null;
            }).filter(x -> x != null).collect(Collectors.joining("、"));
            if (StringUtils.isNotBlank(alertErrorMess)) {
                throw new RuntimeException("以下资源池名称已存在：" + alertErrorMess);
            }
            // Each selected network value becomes its own pool. Each one parses a fresh copy of
            // the configuration, so changing one pool's network item never changes another's.
            values.stream().forEach(value -> {
                JSONObject valueObj = (JSONObject) value;
                String resourcePoolName = valueObj.getString("resourcePoolName");
                // A request-level id, if present, is used for every pool in this loop; without
                // one, each pool gets its own random UUID.
                String id = StringUtils.isNotBlank(json.getString("id")) ? json.getString("id") : UUID.randomUUID().toString();
                JSONArray launchConfiguration = JSONArray.parseArray(originConfigurationStr);
                JSONObject selectedNetworkItem = pluginService.getLaunchConfigurationItem(launchConfiguration, "network");
                // The copy's network item is cut down to this value's single network id, and
                // autoSelectAll is set back to false for this copy after being forced to true
                // above.
                JSONArray valueArr = new JSONArray() {{
                    add(valueObj.getJSONObject("network").getString("id"));
                }};
                selectedNetworkItem.put("value", valueArr);
                selectedNetworkItem.put("autoSelectAll", false);

                //从请求参数json中获取：cpuMaxUsedPercentage
                String cpuMaxUsedPercentage = json.getString("cpuMaxUsedPercentage");
                String memMaxUsedPercentage = json.getString("memMaxUsedPercentage");
                String storageMaxUsedPercentage = json.getString("storageMaxUsedPercentage");
                String cpuConfigRatio = json.getString("cpuConfigRatio");
                String memConfigRatio = json.getString("memConfigRatio");
                String storageConfigRatio = json.getString("storageConfigRatio");
                //启用资源池容量验证
                boolean enableCapacityCheck = json.getBooleanValue("enableCapacityCheck");


                // Limits, ratios, account and capacity check come from the top-level request and
                // are the same for every pool. Only the id, name and launch configuration differ,
                // and the name is also used as the description. The double-brace form builds an
                // anonymous subclass of ResourcePool.
                ResourcePool resourcePool = new ResourcePool() {{
                    setId(id);
                    setName(resourcePoolName);
                    setDescription(resourcePoolName);
                    setAccountId(json.getString("accountId"));
                    setCpuMaxUsedPercentage(StringUtils.isNotBlank(cpuMaxUsedPercentage) ? Integer.valueOf(cpuMaxUsedPercentage) : CPU_MAX_USE_PERCENTAGE);
                    setMemMaxUsedPercentage(StringUtils.isNotBlank(memMaxUsedPercentage) ? Integer.valueOf(memMaxUsedPercentage) : MEM_MAX_USE_PERCENTAGE);
                    setStorageMaxUsedPercentage(StringUtils.isNotBlank(storageMaxUsedPercentage) ? Integer.valueOf(storageMaxUsedPercentage) : STORAGE_MAX_USE_PERCENTAGE);
                    setCpuConfigRatio(StringUtils.isNotBlank(cpuConfigRatio) ? Integer.valueOf(cpuConfigRatio) : CPU_CONFIG_RATIO);
                    setMemConfigRatio(StringUtils.isNotBlank(memConfigRatio) ? Integer.valueOf(memConfigRatio) : MEM_CONFIG_RATIO);
                    setStorageConfigRatio(StringUtils.isNotBlank(storageConfigRatio) ? Integer.valueOf(storageConfigRatio) : STORAGE_CONFIG_RATIO);
                    setLaunchConfiguration(launchConfiguration.toString());
                    setEnableCapacityCheck(enableCapacityCheck);
                }};
                resourcePoolService.saveResourcePool(resourcePool);
                // Tags and permissions come from each network value, not from the top-level
                // request, and the tag key here is tagsArray rather than the tags that add reads.
                if (!(valueObj.get("tagsArray") == null)) {
                    List<String> tagsList = JSONObject.parseArray(valueObj.getString("tagsArray"), String.class);
                    resourcePoolTagService.saveTagMapping(resourcePool.getId(), tagsList);
                }
                // As in add, a value without permissions still gets an empty permission list
                // saved.
                if (valueObj.get("permissions") != null) {
                    List<TreeNode> permissions = JSONObject.parseArray(valueObj.getString("permissions"), TreeNode.class);
                    resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), permissions);
                } else {
                    resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), Collections.emptyList());
                }
            });
        }

        return true;
    }

    @PostMapping("copy")
    @RequiresPermissions("RESOURCE_POOL:READ+COPY")
    public void copy(@RequestBody String sfProductsStr) {
        // Same path as add; the copy gets a new identity only when the body's id is blank.
        this.add(sfProductsStr);
    }

    @PostMapping("launch/configuration/instance-type-options")
    public Object getInstanceTypeOptions(@RequestBody String productsStr) {
        return resourcePoolService.mergeInstanceTypeOptions(productsStr);
    }

    @GetMapping("capacity/{resourcePoolId}")
    public F2CCapacity getCapacityByResourcePoolId(@PathVariable String resourcePoolId) throws Exception {
        return resourcePoolService.getCapacityByResourcePoolId(resourcePoolId);
    }

    @GetMapping("workspace/tree/{id}")
    public List<TreeNode> getProductGroupWorkspaceTree(@PathVariable String id) {
        return resourcePoolService.getResourcePoolWorkspaceTree(id);
    }

    /**
     * Same service method name as the GET above, but called without an id, and this one needs
     * ALLOCATE_RESOURCE_POOL:READ.
     */
    @PostMapping("workspace/tree")
    @RequiresPermissions("ALLOCATE_RESOURCE_POOL:READ")
    public Object getResourcePoolWorkspaceTree() {
        return resourcePoolService.getResourcePoolWorkspaceTree();
    }

    @PostMapping("allocate")
    public void allocateResourcePool(@RequestBody JSONArray jsonArray) {
        resourcePoolService.allocateResourcePool(jsonArray);
    }

    /**
     * 产品管理详情提供获取当前资源池的接口
     */
    @PostMapping("launch/configuration/list")
    public List<ResourcePool> getResourcePoolFromLaunchConfiguration(@RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        // isAnyEmpty refuses a null or empty value in any of the three fields, so all three are
        // required.
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        // 如果为 CURRENT 表示获取当前工作空间
        if (StringUtils.equals(request.getWorkspaceId(), "CURRENT")) {
            // CURRENT is swapped for the session's workspace id before the lookup, so a client can
            // ask about its own workspace without knowing the id.
            request.setWorkspaceId(SessionUtils.getWorkspaceId());
        }
        Workspace workspace = workspaceMapper.selectByPrimaryKey(request.getWorkspaceId());
        if (workspace == null) {
            F2CException.throwException("未找到工作空间:" + request.getWorkspaceId());
        }
        // Both lookups have to succeed; the product adds only its platform to the tag match.
        Product product = productMapper.selectByPrimaryKey(request.getProductId());
        if (product == null) {
            F2CException.throwException("未找到产品:" + request.getProductId());
        }
        return resourcePoolService.getResourcePoolFromLaunchConfigurationTags(request.getLaunchConfiguration(), product.getPlatform(), workspace);
    }

    @PostMapping("launch/configuration/getNetworksFromResourcePool")
    public List<Object> getNetworksFromResourcePool(@RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        // 如果为 CURRENT 表示获取当前工作空间
        if (StringUtils.equals(request.getWorkspaceId(), "CURRENT")) {
            request.setWorkspaceId(SessionUtils.getWorkspaceId());
        }
        Workspace workspace = workspaceMapper.selectByPrimaryKey(request.getWorkspaceId());
        if (workspace == null) {
            F2CException.throwException("未找到工作空间:" + request.getWorkspaceId());
        }

        // The exception is printed and then rethrown unchanged, so the caller still gets the
        // failure. This path does no product lookup, although productId must still be non-empty.
        try {
            return resourcePoolService.getNetworksFromResourcePool(request.getLaunchConfiguration(), workspace);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @PostMapping("launch/configuration/getIpPool")
    public List<VmIpPool> getIpPoolByResourcePoolFromLaunchConfiguration(@RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        // An empty network id string is passed here; the path-variable form below passes the
        // caller's networkId in its place.
        return resourcePoolService.listIpPoolByResourcePool(request.getLaunchConfiguration(), "");
    }

    @PostMapping("launch/configuration/getIps")
    public List<VmIp> getIpsByIpPoolFromLaunchConfiguration(@RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        // orderItemId is not part of the empty check, so it may reach the service as null.
        return resourcePoolService.listIpsByResourcePool(request.getLaunchConfiguration(), "", request.getOrderItemId());
    }

    /**
     * IP地址池查询
     *
     * @param networkId 网络ID
     */
    @PostMapping("launch/configuration/getIpPool/{networkId}")
    public List<VmIpPool> getIpPoolByResourcePoolFromLaunchConfiguration(@PathVariable String networkId, @RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        return resourcePoolService.listIpPoolByResourcePool(request.getLaunchConfiguration(), networkId);
    }

    /**
     * IP地址查询
     *
     * @param networkId 网络ID
     */
    @PostMapping("launch/configuration/getIps/{networkId}")
    public List<VmIp> getIpsByIpPoolFromLaunchConfiguration(@PathVariable String networkId, @RequestBody GetResourcePoolFromLaunchConfigurationRequest request) {
        if (StringUtils.isAnyEmpty(request.getLaunchConfiguration(), request.getProductId(), request.getWorkspaceId())) {
            F2CException.throwException("请求参数错误");
        }
        return resourcePoolService.listIpsByResourcePool(request.getLaunchConfiguration(), networkId, request.getOrderItemId());
    }

    @GetMapping("autoSelect")
    public Object executeAutoSelectAll() {
        resourcePoolService.resourcePoolCheck();
        return new ResultHolder();
    }

    @GetMapping("networkStatus/{resourcePoolId}/{accountId}")
    public Object getNetworkStatus(@PathVariable String resourcePoolId, @PathVariable String accountId) {
        // A missing account becomes an empty CloudAccount, so getPluginName gives null instead of
        // throwing. Only the one plugin name tested below gets a network status; every other
        // plugin, and any unknown account, gets null.
        String pluginName = Optional.ofNullable(cloudAccountService.selectAccountById(accountId)).orElse(new CloudAccount()).getPluginName();
        if (!StringUtils.equals(pluginName, "bralelor-vsphere-plugin")) {
            return null;
        }
        return resourcePoolService.getNetworkStatusByResourcePoolId(resourcePoolId);
    }

    @GetMapping("maintain/resourcePool/network")
    public void maintainOldResourcePoolNetworkRelation() {
        resourcePoolService.maintainOldResourcePoolNetworkRelation();
    }

    @PostMapping("networks/{resourcePoolId}/{goPage}/{pageSize}")
    public Object getNetworksByResourcePoolId(@PathVariable String resourcePoolId, @PathVariable int goPage, @PathVariable int pageSize, @RequestBody CloudNetworkRequest request) {
        // startPage has to run just before the service query so that PageHelper applies the page
        // limit to that query; the true flag also asks for a total count. PageUtils then wraps the
        // page together with the returned list.
        Page page = PageHelper.startPage(goPage, pageSize, true);
        return PageUtils.setPageInfo(page, resourcePoolService.getNetworksByResourcePoolId(resourcePoolId, request));
    }

}
