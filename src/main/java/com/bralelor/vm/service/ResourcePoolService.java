/*
 * Manages resource pools: stored rows with a JSON launch configuration, tag mappings, permission
 * rows that grant pools to organizations or workspaces, and, for vSphere accounts, rows linking a
 * pool to cloud networks. Order flows read a launch configuration to find the chosen pools, then
 * use them to list networks, IP pools and capacity. For vSphere order items, allocateResource
 * picks a host and datastore per VM under the pool's deploy policy. It has
 * resourcePoolCapacityCheck test each choice against host and datastore figures plus local
 * reservation records, and saves a reservation for each VM that passes. resourcePoolCheck
 * refreshes every pool's option lists through plugin methods, guarded by a static running flag
 * shared by all callers.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudAccountExample;
import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.OrganizationExample;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.commons.utils.Pager;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CCapacity;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.NetworkIpPool;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;
import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMapping;
import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMappingExample;
import com.bralelor.vm.base.domain.ResourcePoolExample;
import com.bralelor.vm.base.domain.ResourcePoolPermission;
import com.bralelor.vm.base.domain.ResourcePoolPermissionExample;
import com.bralelor.vm.base.domain.ResourcePoolTagMapping;
import com.bralelor.vm.base.domain.ResourcePoolTagMappingExample;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpPool;
import com.bralelor.vm.base.domain.VmResourceAllocate;
import com.bralelor.vm.base.domain.VsphereDatastore;
import com.bralelor.vm.base.domain.VsphereDatastoreExample;
import com.bralelor.vm.base.domain.ext.ExtNetworkIpPool;
import com.bralelor.vm.base.mapper.ResourcePoolCloudNetworkMappingMapper;
import com.bralelor.vm.base.mapper.ResourcePoolMapper;
import com.bralelor.vm.base.mapper.ResourcePoolPermissionMapper;
import com.bralelor.vm.base.mapper.ResourcePoolTagMappingMapper;
import com.bralelor.vm.base.mapper.VsphereDatastoreMapper;
import com.bralelor.vm.base.mapper.ext.ExtResourcePoolMapper;
import com.bralelor.vm.base.mapper.ext.ExtResourcePoolPermissionMapper;
import com.bralelor.vm.common.constants.PluginConstants;
import com.bralelor.vm.common.constants.ResourcePoolConstants;
import com.bralelor.vm.common.constants.ResourcePoolStrategyType;
import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.OrganizationDTO;
import com.bralelor.vm.dto.ResourcePoolDTO;
import com.bralelor.vm.dto.request.CloudNetworkRequest;
import com.bralelor.vm.utils.CheckUtils;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourcePoolService {

    @Resource
    private ResourcePoolMapper resourcePoolMapper;
    @Resource
    private PluginService pluginService;
    @Resource
    private PluginUtilService pluginUtilService;
    @Resource
    private ResourcePoolTagService resourcePoolTagService;
    @Resource
    private ResourcePoolTagMappingMapper resourcePoolTagMappingMapper;
    /**
     * Same AccountService type as accountService below: this reference is used only for the
     * account list in listResourcePool, the other for single-account lookups.
     */
    @Resource
    private AccountService credentialService;
    @Resource
    private AccountService accountService;
    /**
     * Resolves a cloud provider object from an account's plugin name; getCapacityByResourcePoolId
     * and getComboBoxOptionList pass it to pluginService.executePluginMethod for reflective calls.
     */
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private ExtResourcePoolMapper extResourcePoolMapper;
    @Resource
    private ResourceService resourceService;
    @Resource
    private WorkspaceService workspaceService;
    @Resource
    private ResourcePoolPermissionMapper resourcePoolPermissionMapper;
    @Resource
    private ExtResourcePoolPermissionMapper extResourcePoolPermissionMapper;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private CloudResourceService cloudResourceService;
    /**
     * Stores and deletes VM reservation records (host, datastore, CPU, memory, disk);
     * allocateResource writes them and resourcePoolCapacityCheck reads the reserved totals back.
     */
    @Resource
    private ResourceAllocateService resourceAllocateService;
    @Resource
    private ProductService productService;
    /**
     * Used only on the vSphere path of getCapacityByResourcePoolId, keyed by account id, pool id
     * and method name.
     */
    @Resource
    private VsphereRedisCacheService vsphereRedisCacheService;
    @Resource
    private VsphereDatastoreMapper vsphereDatastoreMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private ImageService imageService;
    @Resource
    private CloudNetworkService cloudNetworkService;
    /**
     * Rows pairing a pool id with a CloudNetwork primary key; addResourcePoolCloudNetworkMapping
     * rebuilds them and the network listing methods read them.
     */
    @Resource
    private ResourcePoolCloudNetworkMappingMapper resourcePoolCloudNetworkMappingMapper;
    @Resource
    private CloudAccountMapper cloudAccountMapper;

    /**
     * Loads full rows, including the launch configuration column, for every pool owned by the
     * given accounts; used by the cascade delete and by the network-mapping rebuild.
     */
    List<ResourcePool> listResourcePoolByAccountIds(List<String> ids) {
        ResourcePoolExample example = new ResourcePoolExample();
        example.createCriteria().andAccountIdIn(ids);
        return resourcePoolMapper.selectByExampleWithBLOBs(example);
    }

    /**
     * Same full-row load as above but keyed by pool primary keys; an id with no row simply yields
     * no element.
     */
    List<ResourcePool> listResourcePoolByIds(List<String> ids) {
        ResourcePoolExample example = new ResourcePoolExample();
        example.createCriteria().andIdIn(ids);
        return resourcePoolMapper.selectByExampleWithBLOBs(example);
    }

    /**
     * 验证名称是否已经被使用
     */
    public Boolean isResourcePoolNameUsed(String newName) {
        // Exact-name match across all pools, the pool being edited included;
        // validateResourcePoolBeforeSave instead excludes the pool's own id so a rename to its
        // current name is accepted.
        ResourcePoolExample example = new ResourcePoolExample();
        ResourcePoolExample.Criteria criteria = example.createCriteria();
        criteria.andNameEqualTo(newName);
        return CollectionUtils.isNotEmpty(resourcePoolMapper.selectByExample(example));
    }

    /**
     * Builds one query whose criteria are ANDed: tag set, platform, name substring and account;
     * results are newest first and paged.
     */
    public Pager<List<ResourcePool>> listResourcePool(ResourcePoolDTO resourcePool, int goPage, int pSize) {
        ResourcePoolExample example = new ResourcePoolExample();
        ResourcePoolExample.Criteria criteria = example.createCriteria();
        // A pool qualifies only if it carries every requested tag key, so tags narrow the result
        // rather than widen it.
        if (CollectionUtils.isNotEmpty(resourcePool.getTags())) {
            List<String> ids = new ArrayList<>();
            // A freshly generated id goes into the IN list first so the list is never empty; when
            // no pool has all tags the criterion still runs and matches no real pool.
            ids.add(UUIDUtil.newUUID());
            Map<String, Set<String>> idMap = new HashMap<>();
            ResourcePoolTagMappingExample tagMappingExample = new ResourcePoolTagMappingExample();
            tagMappingExample.createCriteria().andTagKeyIn(resourcePool.getTags());
            // Groups the returned mapping rows by pool id; only requested keys are fetched, so
            // each set is a subset of the requested tags.
            for (ResourcePoolTagMapping tagMapping : resourcePoolTagMappingMapper.selectByExample(tagMappingExample)) {
                idMap.computeIfAbsent(tagMapping.getResourcePoolId(), k -> new HashSet<>());
                idMap.get(tagMapping.getResourcePoolId()).add(tagMapping.getTagKey());
            }
            for (Map.Entry<String, Set<String>> entry : idMap.entrySet()) {
                // Since each set holds only requested keys, equal size already means all match;
                // with tags [a,b], a pool mapped to {a,b} passes and one mapped to {a} fails. A
                // request listing a key twice, such as [a,a], can never match because the set size
                // is 1.
                if (entry.getValue().size() == resourcePool.getTags().size()) {
                    boolean allMatch = true;
                    for (String tagKey : resourcePool.getTags()) {
                        if (!entry.getValue().contains(tagKey)) {
                            allMatch = false;
                        }
                    }
                    if (allMatch) {
                        ids.add(entry.getKey());
                    }
                }
            }
            criteria.andIdIn(ids);
        }
        // Platform is matched against each account's plugin name ignoring case, and the pools are
        // then filtered by those account ids.
        if (StringUtils.isNotBlank(resourcePool.getPlatform())) {
            List<String> credentialIds = new ArrayList<>();
            // A current-time string keeps the IN list non-empty, so a platform with no accounts
            // returns no pools instead of an empty IN clause.
            credentialIds.add(System.currentTimeMillis() + "");
            Map<String, Object> param = new HashMap<>();
            // Reads every account: the parameter map is empty, so no filter is passed to
            // getAccountList.
            for (CloudAccount cloudCredential : credentialService.getAccountList(param)) {
                if (StringUtils.equalsIgnoreCase(resourcePool.getPlatform(), cloudCredential.getPluginName())) {
                    credentialIds.add(cloudCredential.getId());
                }
            }
            criteria.andAccountIdIn(credentialIds);
        }
        if (StringUtils.isNotBlank(resourcePool.getName())) {
            // Wraps the name in SQL LIKE wildcards; % or _ typed by the user also act as
            // wildcards.
            criteria.andNameLike("%" + resourcePool.getName() + "%");
        }
        if (StringUtils.isNotBlank(resourcePool.getAccountId())) {
            criteria.andAccountIdEqualTo(resourcePool.getAccountId());
        }

        example.setOrderByClause("create_time desc");
        // PageHelper pages the next query run on this thread, so startPage must stay directly
        // before the select; any mapper call placed between them would be paged instead.
        Page page = PageHelper.startPage(goPage, pSize, true);
        return PageUtils.setPageInfo(page, resourcePoolMapper.selectByExampleWithBLOBs(example));
    }

    /**
     * Removes the pool row, its tag mappings and its permission rows; the operation log is written
     * first while the name can still be read.
     */
    public void deleteResourcePool(String id) {
        ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(id);
        // A missing id still runs the three deletes below, which then affect no rows, but writes
        // no log entry.
        if (resourcePool != null) {
            OperationLogService.log(null, resourcePool.getId(), resourcePool.getName(), "VM_RESOURCE_POOL", "删除", null);
        }
        resourcePoolMapper.deleteByPrimaryKey(id);
        resourcePoolTagService.deleteMapping(id);
        ResourcePoolPermissionExample resourcePoolPermissionExample = createResourcePoolPermissionExample(id);
        resourcePoolPermissionMapper.deleteByExample(resourcePoolPermissionExample);
    }

    /**
     * 保存资源池
     *
     * @param resourcePool
     */
    public void saveResourcePool(ResourcePool resourcePool) {
        // Validation runs before any write, so a blank or duplicate name throws and nothing is
        // stored.
        validateResourcePoolBeforeSave(resourcePool);
        ResourcePoolExample example = new ResourcePoolExample();
        example.createCriteria().andIdEqualTo(resourcePool.getId());
        if (StringUtils.isNotBlank(resourcePool.getLaunchConfiguration())) {
            // The plugin hook may rewrite the configuration; the rewritten text is what gets
            // stored and what the network mapping below parses.
            resourcePool.setLaunchConfiguration(pluginService.doSomethingBeforeSaveProduct(resourcePool.getLaunchConfiguration()));
        }
        List<ResourcePool> resourcePools = resourcePoolMapper.selectByExampleWithBLOBs(example);
        if (!CollectionUtils.isEmpty(resourcePools)) {
            // updateByExampleWithBLOBs writes every column, so the stored creation time is copied
            // in first; otherwise the caller's value, possibly null, would overwrite it.
            resourcePool.setCreateTime(resourcePools.get(0).getCreateTime());
            OperationLogService.log(null, resourcePool.getId(), resourcePool.getName(), "VM_RESOURCE_POOL", "更新", null);
            resourcePoolMapper.updateByExampleWithBLOBs(resourcePool, example);
        } else {
            OperationLogService.log(null, resourcePool.getId(), resourcePool.getName(), "VM_RESOURCE_POOL", "新建", null);
            resourcePool.setCreateTime(System.currentTimeMillis());
            resourcePoolMapper.insert(resourcePool);
        }
        // Passes true for an update so the old network rows are deleted before the current network
        // selection is written again.
        addResourcePoolCloudNetworkMapping(!CollectionUtils.isEmpty(resourcePools), resourcePool.getId(), resourcePool.getAccountId(), resourcePool.getLaunchConfiguration());
    }

    /**
     * Resolves IP pools for one network of the first pool the user selected; an empty result means
     * no network id or no selection.
     */
    public List<VmIpPool> listIpPoolByResourcePool(String launchConfiguration, String networkId) {
        List<String> resourcePoolIds = new ArrayList<>();
        List<String> networkIds = new ArrayList<>();
        // 获取用户勾选的资源池
        JSONArray selectedIpPoolIds = pluginService.getValueByNameFromLaunchConfiguration(launchConfiguration, item -> "userSelectResourcePoolIds".equals(item.getString("name")), item -> item.getJSONArray("value"));
        if (!StringUtils.isBlank(networkId) && selectedIpPoolIds != null) {
            networkIds.add(networkId);
            selectedIpPoolIds.stream().forEach(poolId -> resourcePoolIds.add(poolId.toString()));
            // networkIds always holds the one id added above, so this returns early only when the
            // selection array is empty.
            if (CollectionUtils.isEmpty(resourcePoolIds) || CollectionUtils.isEmpty(networkIds)) {
                return Collections.EMPTY_LIST;
            }
            // Only the first selected pool is used, and only to supply the account id for the
            // IP-pool lookup by network name.
            ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(resourcePoolIds.get(0));
            if (resourcePool == null) {
                F2CException.throwException("资源池不存在！");
            }
            return ipPoolService.getIpPoolByNetworkName(networkIds, resourcePool.getAccountId());
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Takes the ipPool values from the child items of the network entry matching networkId, then
     * asks the IP service for usable addresses, also passing the order item id.
     */
    public List<VmIp> listIpsByResourcePool(String launchConfiguration, String networkId, String orderItemId) {
        List<String> ipPoolIds = new ArrayList<>();
        // 从配置项中获取网络对应的IP池
        JSONArray ipPoolArr = pluginService.getChildrenItemValueByNetworkId(launchConfiguration,
                "network", networkId, child -> "ipPool".equals(child.getString("name")),
                item -> item.getJSONArray("value"));
        if (ipPoolArr == null || ipPoolArr.size() == 0) {
            return Collections.EMPTY_LIST;
        } else {
            ipPoolArr.stream().forEach(poolId -> ipPoolIds.add(poolId.toString()));
            if (CollectionUtils.isEmpty(ipPoolIds)) {
                return Collections.EMPTY_LIST;
            }
            // 再查询可用IP
            return ipPoolService.getAvailableIp(ipPoolIds, orderItemId);
        }
    }

    /**
     * Name rules for a manual save: not blank, and unique among pools other than this id.
     */
    private void validateResourcePoolBeforeSave(ResourcePool resourcePool) {
        if (StringUtils.isBlank(resourcePool.getName())) {
            throw new RuntimeException("名称不能为空");
        }
        ResourcePoolExample example = new ResourcePoolExample();
        // Excluding the pool's own id lets an update keep its current name without being reported
        // as a duplicate.
        example.createCriteria().andNameEqualTo(resourcePool.getName()).andIdNotEqualTo(resourcePool.getId());
        List<ResourcePool> resourcePools = resourcePoolMapper.selectByExampleWithBLOBs(example);
        if(CollectionUtils.isNotEmpty(resourcePools)) {
            throw new RuntimeException("名称不能重复");
        }
    }

    /**
     * True when no pool has exactly this name; saveAutoResourcePool writes only in that case.
     */
    public Boolean isNewCluster(String name) {
        ResourcePoolExample example = new ResourcePoolExample();
        example.createCriteria().andNameEqualTo(name);
        List<ResourcePool> resourcePools = resourcePoolMapper.selectByExampleWithBLOBs(example);
        return CollectionUtils.isEmpty(resourcePools);
    }

    /**
     * 合并指定平台下各资源池中已选中的实例类型选项
     *
     * @param ProductsStr
     * @return
     */
    public List<JSONObject> mergeInstanceTypeOptions(String ProductsStr) {
        // Expects JSON with a platform field; the other fields are not read.
        JSONObject json = JSON.parseObject(ProductsStr);
        String platform = json.getString("platform");
        // 存储结果， 去重使用 optionList 中的 valueField tag 的 value ，
        Map<String, JSONObject> map = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();


        // Every pool of the platform is scanned; pools whose configuration has no item flagged
        // instanceTypeSetting are skipped.
        List<ResourcePool> list = resourcePoolTagService.listResourcePoolByPlatform(platform);
        for (ResourcePool resourcePool : list) {
            String configStr = resourcePool.getLaunchConfiguration();
            JSONArray jsonArray = JSONArray.parseArray(configStr);
            JSONObject instanceTypeSetting = getInstanceTypeSettingItem(jsonArray);
            if (instanceTypeSetting == null) {
                continue;
            }
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                // The flagged item's source field names another configuration item; that item
                // holds the optionList and the selected value array.
                if (StringUtils.equals(instanceTypeSetting.getString("source"), item.getString("name"))) {
                    String valueField = item.getString("valueField");
                    JSONArray optionList = item.getJSONArray("optionList");
                    JSONArray value = item.getJSONArray("value");
                    // Keeps options whose valueField property equals one of the selected values.
                    // Example: pool A selects [s1] and pool B selects [s1, s2]; the result is s1
                    // taken from A, then s2 from B.
                    for (int j = 0; j < optionList.size(); j++) {
                        JSONObject option = optionList.getJSONObject(j);
                        for (int k = 0; k < value.size(); k++) {
                            String key = option.getString(valueField);
                            if (StringUtils.equals(key, value.getString(k))) {
                                if (!map.containsKey(key)) {
                                    map.put(key, option);
                                }
                                if (!count.containsKey(key)) {
                                    count.put(key, 0);
                                }
                                count.put(key, count.get(key) + 1);
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Returns the first item whose instanceTypeSetting is the string true (case-sensitive), or
     * null if none is.
     */
    private JSONObject getInstanceTypeSettingItem(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            if (StringUtils.equals(item.getString("instanceTypeSetting"), "true")) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds the plugin argument from the account credential plus the pool's parsed launch
     * configuration, then asks the plugin for capacity. vSphere goes through the cache, and its
     * storage ratio is recomputed from the pool's own datastores.
     */
    public F2CCapacity getCapacityByResourcePoolId(String resourcePoolId) throws Exception {

        ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(resourcePoolId);
        // Plain Exception, not a runtime one, so callers must handle the checked exception
        // declared on this method.
        if (resourcePool == null) {
            throw new Exception("资源池不存在");
        }
        String launchConfiguration = resourcePool.getLaunchConfiguration();
        CloudAccount cloudAccount = accountService.selectAccountById(resourcePool.getAccountId());

        if (cloudAccount == null) {
            throw new Exception("云账号不存在");
        }
        // Only an account whose status is exactly VALID can be queried.
        if (!"VALID".equals(cloudAccount.getStatus())) {
            throw new Exception("云账号无效");
        }
        String accountId = cloudAccount.getId();
        JSONObject object = new JSONObject();
        object.put("credential", cloudAccount.getCredential());
        resourceService.parseLaunchConfiguration(object, launchConfiguration);
        // Plugin methods take one argument, the JSON text of credential plus configuration.
        Object[] methodParams = new Object[1];
        methodParams[0] = object.toString();
        if (PluginConstants.PLATFORM.VSPHERE.getName().equals(cloudAccount.getPluginName())) {
            Object getCapacity = vsphereRedisCacheService.cacheVsphere(accountId, resourcePoolId, "getCapacity", methodParams);
            // A JSON round trip converts whatever the cache returns into the capacity class.
            F2CCapacity f2CCapacity = JSONObject.parseObject(JSON.toJSONString(getCapacity), F2CCapacity.class);
            // vsphere特殊处理 使用资源池里的存储类计算
            return getDatastoreLimit(f2CCapacity, launchConfiguration, accountId);
        }
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        return (F2CCapacity) pluginService.executePluginMethod(cp, "getCapacity", methodParams);
    }

    /**
     * 根据资源池中选择的存储计算存储超配比
     */
    private F2CCapacity getDatastoreLimit(F2CCapacity f2CCapacity, String launchConfiguration, String accountId) throws Exception {
        JSONArray datastoreValues = pluginService.getValueByNameFromLaunchConfiguration(launchConfiguration, item -> "datastoreNames".equals(item.getString("name")), item -> item.getJSONArray("value"));
        // The datacenter comes from the regionId item, so datastores with the same name in another
        // datacenter are not counted.
        String datacenter = pluginService.getValueByNameFromLaunchConfiguration(launchConfiguration, item -> "regionId".equals(item.getString("name")), item -> item.getString("value"));
        if (datastoreValues == null || datastoreValues.size() == 0) {
            throw new Exception("资源池无可用存储");
        } else {
            List<String> datastoreNames = datastoreValues.toJavaList(String.class);
            VsphereDatastoreExample example = new VsphereDatastoreExample();
            example.createCriteria().andAccountIdEqualTo(accountId)
                    .andRegionEqualTo(datacenter)
                    .andDatastoreNameIn(datastoreNames);
            List<VsphereDatastore> vsphereDatastores = vsphereDatastoreMapper.selectByExample(example);
            // If no stored datastore matches, the capacity is returned with the plugin's own
            // storage ratio unchanged.
            if (CollectionUtils.isNotEmpty(vsphereDatastores)) {
                long provisioned = 0;
                long capacity = 0;
                for (VsphereDatastore vsphereDatastore : vsphereDatastores) {
                    provisioned += vsphereDatastore.getProvisioned();
                    capacity += vsphereDatastore.getCapacity();
                }
                if (capacity == 0) {
                    f2CCapacity.setStorageOversoldRatio(0L);
                } else {
                    f2CCapacity.setStorageOversoldRatio(Math.round(provisioned * 100.0 / capacity));
                }
            }
            return f2CCapacity;
        }

    }

    /**
     * 1.根据配置项中的selectResourcePoolIds从数据库查询资源池，并按当前工作空间过滤
     * 2.根据配置项中的selectResourcePools直接追加其中的资源池
     * 配置了上述参数但最终没有资源池时报错
     *
     * @param launchConfigurationStr
     * @param workspace
     * @return
     */
    public List<ResourcePool> getResourcePoolFromLaunchConfiguration(String launchConfigurationStr, Workspace workspace) {
        // Pools named by id are reloaded from the database and then filtered by workspace; pools
        // from selectResourcePools are appended afterwards, so they skip the workspace filter.
        List<ResourcePool> resourcePools = new ArrayList<>();

        // Records that the configuration named pools at all, so an empty result throws only when
        // something was requested and then filtered out or not found.
        boolean found = false;
        JSONArray resourcePoolJsonArray = pluginService.getValueByNameFromLaunchConfiguration(launchConfigurationStr,
                jsonObject -> StringUtils.equals(jsonObject.getString("name"), "selectResourcePoolIds"),
                jsonObject -> jsonObject.getJSONArray("resourcePools"));
        //配置项中是否有selectResourcePoolIds参数
        if (resourcePoolJsonArray != null && resourcePoolJsonArray.size() > 0) {
            List<String> resourcePoolIds = new ArrayList<>();
            for (int i = 0; i < resourcePoolJsonArray.size(); i++) {
                // Each element of the item's resourcePools array is an object whose id field holds
                // the pool primary key.
                resourcePoolIds.add(resourcePoolJsonArray.getJSONObject(i).getString("id"));
            }
            ResourcePoolExample resourcePoolExample = new ResourcePoolExample();
            resourcePoolExample.createCriteria().andIdIn(resourcePoolIds);
            resourcePools.addAll(resourcePoolMapper.selectByExampleWithBLOBs(resourcePoolExample));
            found = true;
        }
        // An empty list is returned unchanged, and the workspace is not needed then.
        resourcePools = filterResourcePoolByWorkspace(workspace, resourcePools);

        resourcePoolJsonArray = pluginService.getValueByNameFromLaunchConfiguration(launchConfigurationStr,
                jsonObject -> StringUtils.equals(jsonObject.getString("name"), "selectResourcePools"),
                jsonObject -> jsonObject.getJSONArray("resourcePools"));
        //配置项中是否有selectResourcePools参数
        if (resourcePoolJsonArray != null && resourcePoolJsonArray.size() > 0) {
            // These pools are built straight from the configuration JSON, not reloaded, so their
            // fields are whatever the JSON carries.
            resourcePools.addAll(resourcePoolJsonArray.toJavaList(ResourcePool.class));
            found = true;
        }
        if (CollectionUtils.isEmpty(resourcePools) && found) {
            F2CException.throwException("未找到指定的资源池");
        }
        return resourcePools;
    }

    /**
     * A pool with no permission sources is visible to every workspace; otherwise its sources must
     * include the workspace id or that workspace's organization id. Example: a pool granted to
     * org1 is kept for workspace w1 of org1.
     */
    private List<ResourcePool> filterResourcePoolByWorkspace(Workspace workspace, List<ResourcePool> resourcePools) {
        if(!CollectionUtils.isEmpty(resourcePools)){
            if(workspace == null) {
                F2CException.throwException("获取工作空间失败");
            }
            // One query returns each pool together with the source ids from its permission rows.
            List<ResourcePoolDTO> resourcePoolDTOS = extResourcePoolMapper.selectResourcePoolWithPermission(resourcePools.stream().map(ResourcePool::getId).collect(Collectors.toList()));
            List<String> resourcePoolIds = resourcePoolDTOS.stream().filter(resourcePoolDTO -> {
                if (CollectionUtils.isEmpty(resourcePoolDTO.getSourceIds())) {
                    return true;
                }
                return resourcePoolDTO.getSourceIds().contains(workspace.getId()) || resourcePoolDTO.getSourceIds().contains(workspace.getOrganizationId());
            }).map(ResourcePool::getId).collect(Collectors.toList());
            // Filters the original list so its order is kept; pools absent from the permission
            // query result are dropped.
            resourcePools = resourcePools.stream().filter(resourcePool -> resourcePoolIds.contains(resourcePool.getId())).collect(Collectors.toList());
        }
        return resourcePools;
    }

    /**
     * Offers only the networks linked to every chosen pool. Example: pool A has {n1, n2} and pool
     * B {n2, n3}, so only n2 is offered; no pools means no networks.
     */
    public List<Object> getNetworksFromResourcePool(String launchConfigurationStr, Workspace workspace) {
        List<ResourcePool> pools = getResourcePoolFromLaunchConfiguration(launchConfigurationStr, workspace);

        List<Object> networks = new ArrayList<>();

        Set<String> networkIdsInPool = null;
        for(int i = 0; i < pools.size(); i++) {
            ResourcePool pool = pools.get(i);
            // Mapping rows store CloudNetwork primary keys, so the intersection and the lookup
            // below work on primary keys, not provider network ids.
            Set<String> networkIdsCurPool = Optional.ofNullable(getNetworkIdByResourcePoolId(pool.getId())).orElse(new ArrayList<>()).stream().map(ResourcePoolCloudNetworkMapping::getNetworkId).collect(Collectors.toSet());
            if(networkIdsInPool == null) {
                networkIdsInPool = networkIdsCurPool;
            } else {
                // The first pool's set is used as the running intersection and is narrowed in
                // place by each later pool.
                networkIdsInPool.retainAll(networkIdsCurPool);
            }
        }
        if(CollectionUtils.isNotEmpty(networkIdsInPool)) {
            List<CloudNetwork> cloudNetworks = Optional.ofNullable(cloudNetworkService.getNetworkByIds(networkIdsInPool.stream().collect(Collectors.toList()))).orElse(new ArrayList<>());
            cloudNetworks.stream().forEach(cloudNetwork -> {
                // The option id is the provider's network id; the display name prefers otherName
                // when it is set.
                String id = cloudNetwork.getNetworkId();
                JSONObject optionItem = new JSONObject();
                optionItem.put("id", id);
                optionItem.put("name", cloudNetwork.getNetworkName());
                if(cloudNetwork != null && StringUtils.isNotEmpty(cloudNetwork.getOtherName())){
                    optionItem.put("name", cloudNetwork.getOtherName() );
                }
                networks.add(optionItem);
            });
        }

        return networks;
    }

    /**
     * 1.首先获取配置项中的resourcePoolTag的值
     * 2.根据标签的值获取对应平台数据库中的资源池，并按工作空间过滤
     * @param launchConfigurationStr
     * @param platform
     * @param workspace
     * @return
     */
    public List<ResourcePool> getResourcePoolFromLaunchConfigurationTags(String launchConfigurationStr, String platform, Workspace workspace) {
        // Collects the values of every item flagged resourcePoolTag (an absent flag counts as
        // false), finds pools of the platform carrying those tags, then applies the workspace
        // filter.
        List<String> resourcePoolTag = pluginService.getValuesByNameFromLaunchConfiguration(launchConfigurationStr,
                jsonObject -> Optional.ofNullable(jsonObject.getBoolean("resourcePoolTag")).orElse(false));
        if (CollectionUtils.isEmpty(resourcePoolTag)) {
            F2CException.throwException("未找到资源池标签");
        }
        List<ResourcePool> result = extResourcePoolMapper.selectResourcePoolsByTagsAndPlatform(resourcePoolTag, platform);

        result = filterResourcePoolByWorkspace(workspace,result);
        return result;
    }

    /**
     * 用于过滤资源池中选择的镜像与配置项中的镜像不符合的资源池
     *
     * @param resourcePools
     * @param productExtendData
     * @return
     */
    public List<ResourcePool> getResourcePoolFromLaunchConfigurationImageId(List<ResourcePool> resourcePools, JSONObject productExtendData) {
        // Keeps pools whose configured imageId resolves to an image whose OS and OS version equal
        // vm_os and vm_os_version, ignoring case; pools without an imageId are dropped.
        List<ResourcePool> result = new ArrayList<>();
        for (ResourcePool resourcePool : resourcePools) {
            String os = productExtendData.getString("vm_os");
            String osVersion = productExtendData.getString("vm_os_version");
            // 从资源池获取imageId
            String imageId = pluginService.getValueByNameFromLaunchConfiguration(resourcePool.getLaunchConfiguration(), "imageId", String.class);
            //如果镜像id不为空
            if (StringUtils.isNotBlank(imageId)) {
                ImageDTO imageDTO = imageService.getImageDTOByCloudImageId(imageId);
                LogUtil.info("imageDto::::" + JSONObject.toJSONString(imageDTO));
                // Only images that have both OS and version values set can match.
                if (StringUtils.isNotBlank(imageDTO.getExtOs())
                        && StringUtils.isNotBlank(imageDTO.getExtOsVersion())
                        && StringUtils.isNotBlank(imageDTO.getExtOs())) {
                    if (
                            os.equalsIgnoreCase(imageDTO.getExtOs())
                                    && osVersion.equalsIgnoreCase(imageDTO.getExtOsVersion())
                    ) {
                        result.add(resourcePool);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取资源池的组织树，用来设置权限
     */

    public List<TreeNode> getResourcePoolWorkspaceTree(String resourcePoolId) {
        // Both predicates return false, so the tree starts with nothing checked; permission rows
        // of this pool then check their nodes.
        List<TreeNode> workspaceTree = workspaceService.getWorkspaceTree(organizationId -> false, workspaceId -> false);
        List<ResourcePoolPermission> resourcePoolPermissions = resourcePoolPermissionMapper.selectByExample(createResourcePoolPermissionExample(resourcePoolId));
        if (!CollectionUtils.isEmpty(resourcePoolPermissions) && !CollectionUtils.isEmpty(workspaceTree)) {
            // Indexes organizations and their direct workspaces by id; only these two levels are
            // looked up.
            HashMap<String, TreeNode> sourceMap = workspaceTree.stream().reduce(new HashMap<>(), (map, treeNode) -> {
                map.put(treeNode.getId(), treeNode);
                if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                    for (TreeNode child : treeNode.getChildren()) {
                        map.put(child.getId(), child);
                    }
                }
                return map;
            }, (map1, map2) -> {
                map1.putAll(map2);
                return map1;
            });
            // 赋值选中状态
            resourcePoolPermissions.forEach(resourcePoolPermission -> {
                TreeNode treeNode = sourceMap.get(resourcePoolPermission.getSourceId());
                if (treeNode != null) {
                    treeNode.setChecked(true);
                    // A checked organization also checks all its workspaces, matching
                    // saveResourcePoolPermissions, which stores only the organization row in that
                    // case.
                    if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                        treeNode.getChildren().forEach(child -> child.setChecked(true));
                    }
                }
            });
        }
        return workspaceTree;
    }


    /**
     * 给树状选择框使用，只查询资源池id
     * 所有的工作空间，并且告诉他们是否有资源池权限
     *
     * @return
     */
    public Object getResourcePoolWorkspaceTree() {
        //查询所有组织和工作空间树
        OrganizationExample organizationExample = new OrganizationExample();
        // Returns a flat list of organization nodes (level 1), each followed by its workspaces
        // (level 2), with the pool ids each may use, plus the ids of pools that have no permission
        // rows.
        List<Organization> organizationList = organizationMapper.selectByExample(organizationExample);
        List<OrganizationDTO> organizations = organizationList.stream().map(OrganizationDTO::fromOrgOrSpace).collect(Collectors.toList());
        organizations.stream().forEachOrdered(organizationDTO -> {
            List<Workspace> workspaces = workspaceService.selectWorkspacesByOrgId(organizationDTO.getId());
            organizationDTO.setChildren(workspaces.stream().map(OrganizationDTO::fromOrgOrSpace).collect(Collectors.toList()));

            ResourcePoolPermissionExample example = new ResourcePoolPermissionExample();
            // clear() drops the criteria of the previous query so each select filters on one
            // source id only; the same example object is reused for every child below.
            example.clear();
            example.createCriteria().andSourceIdEqualTo(organizationDTO.getId());
            organizationDTO.setResourcePoolIds(resourcePoolPermissionMapper.selectByExample(example).stream().map(ResourcePoolPermission::getResourcePoolId).collect(Collectors.toList()));

            //工作空间子组织放入资源池
            if (CollectionUtils.isNotEmpty(organizationDTO.getChildren())) {
                organizationDTO.getChildren().stream().forEachOrdered(children -> {
                    example.clear();
                    example.createCriteria().andSourceIdEqualTo(children.getId());
                    children.setResourcePoolIds(resourcePoolPermissionMapper.selectByExample(example).stream().map(ResourcePoolPermission::getResourcePoolId).collect(Collectors.toList()));
                });
            }
        });

        //查询未设置权限的资源池id
        List<String> allResourcePoolIds = extResourcePoolMapper.listResourcePoolIdNotInPerssion();
        //封装树形结构数据(特殊格式)
        JSONArray jsonArray = new JSONArray();
        organizations.stream().forEachOrdered(obj -> {
            JSONObject obj1 = new JSONObject();
            obj1.put("name", obj.getName());
            obj1.put("type", "组织");
            obj1.put("level", 1);
            obj1.put("id", obj.getId());
            obj1.put("hideFlag", false);
            obj1.put("childHideFlag", false);
            // Organization nodes list their own granted pools plus the unrestricted ones;
            // workspace nodes list only the pools granted to them.
            List<String> list = (List<String>) CollectionUtils.union(obj.getResourcePoolIds(), allResourcePoolIds);
            obj1.put("resourcePoolIds", list);
            jsonArray.add(obj1);
            if (CollectionUtils.isNotEmpty(obj.getChildren())) {
                obj.getChildren().stream().forEachOrdered(childObj -> {
                    JSONObject obj2 = new JSONObject();
                    obj2.put("name", childObj.getName());
                    obj2.put("type", "工作空间");
                    obj2.put("level", 2);
                    obj2.put("id", childObj.getId());
                    obj2.put("hideFlag", false);
                    obj2.put("resourcePoolIds", childObj.getResourcePoolIds());
                    jsonArray.add(obj2);
                });
            }
        });
        JSONObject object = new JSONObject();
        object.put("tree", jsonArray);
        object.put("allResourcePoolIds", allResourcePoolIds);
        return object;
    }

    /**
     * 从配置项中获取资源池对象
     *
     * @param launchConfiguration
     * @return
     */
    public ResourcePool getFromLaunchconfiguration(JSONArray launchConfiguration) {
        // Returns the row of the first id in userSelectResourcePoolIds; a missing selection or a
        // missing row goes to the exception helper.
        JSONArray selectResourcePoolIds = pluginService.getValueByNameFromLaunchConfigurationArr(launchConfiguration,
                item -> "userSelectResourcePoolIds".equals(item.getString("name")), item -> item.getJSONArray("value"));
        if (selectResourcePoolIds == null || selectResourcePoolIds.size() == 0) {
            F2CException.throwException("未选择资源池");
        }
        ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(selectResourcePoolIds.getString(0));
        if (resourcePool == null) {
            F2CException.throwException("无法获取资源池！");
        }
        return resourcePool;
    }

    /**
     * 获取用于预扣资源的资源池：先按配置项中指定的资源池查找，找不到时按资源池标签查找，取第一个
     **/
    public ResourcePool getFromLaunchconfigurationForAllocate(String details, Workspace workspace, String platform) {
        // The explicit lookup throws when the configuration names pools but none remain, so the
        // tag fallback runs only when the configuration names no pools at all.
        List<ResourcePool> resourcePoolList = getResourcePoolFromLaunchConfiguration(details, workspace);
        if (CollectionUtils.isEmpty(resourcePoolList)) {
            resourcePoolList = getResourcePoolFromLaunchConfigurationTags(details, platform, workspace);
        }
        if (CollectionUtils.isEmpty(resourcePoolList)) {
            throw new RuntimeException("未找到匹配的资源池");
        }

        // With several candidates, the first in list order is the one reserved against.
        return resourcePoolList.get(0);
    }

    /**
     * 用于保存资源池资源组织权限的关联
     *
     * @param id
     * @param permissions
     */
    public void saveResourcePoolPermissions(String id, List<TreeNode> permissions) {
        // Replaces all permissions of the pool. A checked organization yields one ORGANIZATION row
        // and its workspaces are not stored; an unchecked organization yields WORKSPACE rows for
        // its checked workspaces. Example: org1 unchecked with w1 checked gives one row for w1.
        ResourcePoolPermissionExample resourcePoolPermissionExample = createResourcePoolPermissionExample(id);
        resourcePoolPermissionMapper.deleteByExample(resourcePoolPermissionExample);
        if (!CollectionUtils.isEmpty(permissions)) {
            List<ResourcePoolPermission> resourcePoolPermissions = new ArrayList<>();
            permissions.forEach(treeNode -> {
                if (treeNode.isChecked()) {
                    resourcePoolPermissions.add(createResourcePoolPermission(id, treeNode.getId(), ResourceTypeConstants.ORGANIZATION.name()));
                } else if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                    treeNode.getChildren().forEach(child -> {
                        if (child.isChecked()) {
                            resourcePoolPermissions.add(createResourcePoolPermission(id, child.getId(), ResourceTypeConstants.WORKSPACE.name()));
                        }
                    });
                }
            });
            if (!CollectionUtils.isEmpty(resourcePoolPermissions)) {
                extResourcePoolPermissionMapper.insertBatch(resourcePoolPermissions);
            }
        }
    }


    /**
     * Criteria that select every permission row of one pool; used for delete, read and replace.
     */
    private ResourcePoolPermissionExample createResourcePoolPermissionExample(String resourcePoolId) {
        ResourcePoolPermissionExample resourcePoolPermissionExample = new ResourcePoolPermissionExample();
        resourcePoolPermissionExample.createCriteria().andResourcePoolIdEqualTo(resourcePoolId);
        return resourcePoolPermissionExample;
    }

    private ResourcePoolPermission createResourcePoolPermission(String resourcePoolId, String sourceId, String type) {
        ResourcePoolPermission resourcePoolPermission = new ResourcePoolPermission();
        // Each permission row gets a new UUID primary key.
        resourcePoolPermission.setId(UUIDUtil.newUUID());
        resourcePoolPermission.setResourcePoolId(resourcePoolId);
        resourcePoolPermission.setSourceId(sourceId);
        resourcePoolPermission.setType(type);
        return resourcePoolPermission;
    }

    /**
     * Deletes each pool owned by the accounts through deleteResourcePool, so tags, permissions and
     * log entries are handled pool by pool.
     */
    void deleteResourcePoolByCloudAccountIds(List<String> idList) {
        List<ResourcePool> resourcePools = listResourcePoolByAccountIds(idList);
        if (!CollectionUtils.isEmpty(resourcePools)) {
            resourcePools.forEach(resourcePool -> {
                deleteResourcePool(resourcePool.getId());
            });
        }
    }

    /**
     * Removes only WORKSPACE-typed grants for this id; organization grants and other workspaces
     * are untouched.
     */
    public void releaseWorkspaceResourcePool(String workspaceId) {
        ResourcePoolPermissionExample example = new ResourcePoolPermissionExample();
        example.createCriteria().andSourceIdEqualTo(workspaceId).andTypeEqualTo(ResourceTypeConstants.WORKSPACE.name());
        resourcePoolPermissionMapper.deleteByExample(example);
    }

    /**
     * Wraps one item in a list and delegates; with REQUIRED propagation both overloads join a
     * caller's transaction when there is one.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public List<VmResourceAllocate> allocateResource(OrderItemWithBLOBs orderItem, Workspace workspace) {
        List<OrderItemWithBLOBs> orderItems = new ArrayList<OrderItemWithBLOBs>() {{
            add(orderItem);
        }};
        return allocateResource(orderItems, workspace);
    }

    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public List<VmResourceAllocate> allocateResource(List<OrderItemWithBLOBs> orderItems, Workspace workspace) {
        List<VmResourceAllocate> allAllocates = new ArrayList<>();
        // These per-account maps are only read; when an account has no entry a fresh empty set or
        // map is used.
        Map<String, HashSet<String>> accountId_unavailableDatastoreNames = new HashMap<>();
        Map<String, HashSet<String>> accountId_allocatedHosts = new HashMap<>();
        Map<String, HashSet<String>> accountId_allocatedDatastores = new HashMap<>();
        Map<String, Map<String, JSONArray>> crendentialId_datastoreCache = new HashMap<>();
        for (OrderItemWithBLOBs orderItem : orderItems) {
            Product product = productService.getProductById(orderItem.getProductId());
            // A missing product stops the whole batch, not just this item.
            if (product == null) throw new RuntimeException("无法获取产品，请刷新页面重试！");
            String platform = product.getPlatform();
            if (!PluginConstants.PLATFORM.VSPHERE.getName().equalsIgnoreCase(platform)) {
                continue;//非vsphere平台不做预扣
            }

            String orderId = orderItem.getOrderId();
            String orderItemId = orderItem.getId();
            int count = orderItem.getCount();
            ResourcePool selectResourcePool = getFromLaunchconfigurationForAllocate(orderItem.getDetails(), workspace, platform);
            // Pools with capacity checking turned off get no reservation for this item.
            if (!selectResourcePool.getEnableCapacityCheck()) {
                continue;
            }
            CheckUtils.checkNullWithExcetion(selectResourcePool, "未获取到目标资源池");
            JSONArray userData = JSONArray.parseArray(orderItem.getDetails());
            // Earlier reservations for this order item are deleted first, so re-running allocation
            // does not count them twice.
            resourceAllocateService.deleteAllocate(orderId, orderItemId);//删除历史预扣记录
            JSONArray poolConfigurationArr = JSONArray.parseArray(selectResourcePool.getLaunchConfiguration());
            JSONObject launchConfigurationObj = pluginService.jsonArrToObject(poolConfigurationArr);
            JSONObject newLaunchConfiguration = pluginService.jsonArrToObject(userData);
            // The user's order values override the pool's values for the same key. Example: pool
            // cpuCount 2 with user cpuCount 4 gives 4.
            launchConfigurationObj.putAll(newLaunchConfiguration);
            Set<Object> poolHostsSet = new HashSet<>();
            Set<Object> poolDatastoresSet = new HashSet<>();
            try {
                JSONArray poolHosts = pluginService.getValueByNameFromLaunchConfigurationArr(poolConfigurationArr, item -> "hosts".equals(item.getString("name")), item -> item.getJSONArray("value"));
                JSONArray poolDatastores = pluginService.getValueByNameFromLaunchConfigurationArr(poolConfigurationArr, item -> "datastoreNames".equals(item.getString("name")), item -> item.getJSONArray("value"));
                // A missing hosts or datastoreNames item yields null here, and addAll(null)
                // throws; the catch turns any such failure into one generic message.
                poolHostsSet.addAll(poolHosts);
                poolDatastoresSet.addAll(poolDatastores);
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
                throw new RuntimeException("获取资源池配置时失败，请联系管理员查看服务器日志！");
            }
            // A pool without at least one host and one datastore cannot be reserved against.
            if (poolHostsSet.size() == 0 || poolDatastoresSet.size() == 0) {
                throw new RuntimeException("资源池配置无效，请联系管理员添加足够的宿主机和存储！");
            }
            ResourcePoolConstants.DrsType drsType = ResourcePoolConstants.DrsType.fromType(launchConfigurationObj.getString("drsType"));
            String deployPolicy = launchConfigurationObj.getString("deploy_policy");
            // deploy_policy is required; it picks DISPERSION, CONCENTRATED or, by the default
            // branches, random placement.
            CheckUtils.checkBlankWithExcetion(deployPolicy, "分配策略");
            ResourcePoolStrategyType resourcePoolStrategyType = ResourcePoolStrategyType.fromType(deployPolicy);
            // For any DRS type other than the one compared here, no host or datastore is chosen:
            // the merged configuration is checked once per VM and each passing check is saved.
            if (!ResourcePoolConstants.DrsType.f2c.equals(drsType)) {
                for (int i = 0; i < count; i++) {
                    JSONArray checkData = new JSONArray();
                    checkData.add(launchConfigurationObj);
                    ResultHolder checkResult = resourcePoolCapacityCheck(checkData);
                    if (!checkResult.isSuccess()) {
                        throw new RuntimeException(checkResult.getMessage());
                    }
                    List<VmResourceAllocate> allocateList = (List) checkResult.getData();
                    for (VmResourceAllocate tmp : allocateList) {
                        tmp.setOrderId(orderId);
                        tmp.setOrderItemId(orderItemId);
                        resourceAllocateService.save(tmp);
                    }
                    allAllocates.addAll(allocateList);
                }
                continue;
            }
            try {
                String accountIdId = selectResourcePool.getAccountId();
                String getHostMethod = pluginService.getValueByNameFromLaunchConfigurationArr(poolConfigurationArr, item -> "hosts".equals(item.getString("name")), item -> item.getString("method"));
                String getDataStoreMethod = pluginService.getValueByNameFromLaunchConfigurationArr(poolConfigurationArr, item -> "datastoreNames".equals(item.getString("name")), item -> item.getString("method"));
                JSONObject hostItem = pluginService.getValueByNameFromLaunchConfigurationArr(poolConfigurationArr, item -> "hosts".equals(item.getString("name")), item -> item);
                Set<String> selectedHosts = new HashSet<>(hostItem.getJSONArray("value").toJavaList(String.class));
                // Live host options come from the plugin through the method named in the pool's
                // hosts item, then are trimmed to the hosts the pool selected.
                JSONArray hosts = JSONArray.parseArray(pluginUtilService.getComboBoxOptionList(getHostMethod, selectResourcePool.getAccountId(), launchConfigurationObj));
                if (CollectionUtils.isEmpty(hosts)) {
                    throw new RuntimeException("无法获取宿主机，请检查网络状况和云账号同步状态！");
                }
                for (int i = 0; i < hosts.size(); i++) {
                    String hostId = hosts.getJSONObject(i).getString("name");
                    if (!selectedHosts.contains(hostId)) {
                        hosts.remove(i);
                        // Stepping the index back after a removal keeps the next element, which
                        // has shifted into slot i, from being skipped.
                        i--;
                        continue;
                    }
                }
                HashSet<String> unavailableDatastoreNames = (accountId_unavailableDatastoreNames.containsKey(accountIdId)) ? accountId_unavailableDatastoreNames.get(accountIdId) : new HashSet<>();
                HashSet<String> allocatedHosts = (accountId_allocatedHosts.containsKey(accountIdId)) ? accountId_allocatedHosts.get(accountIdId) : new HashSet<>();
                HashSet<String> allocatedDatastores = (accountId_allocatedDatastores.containsKey(accountIdId)) ? accountId_allocatedDatastores.get(accountIdId) : new HashSet<>();
                Map<String, JSONArray> datastoreCache = (crendentialId_datastoreCache.containsKey(accountIdId)) ? crendentialId_datastoreCache.get(accountIdId) : new HashMap<>();
                String exceptionMsg = "";
                List<VmResourceAllocate> allocates = new ArrayList<>();
                // Starts at -1 so the first DISPERSION step lands on host 0.
                int hostIndex = -1;
                while (hosts.size() > 0 && allocates.size() < count) {
                    switch (resourcePoolStrategyType) {
                        // DISPERSION walks hosts round-robin and wraps to 0; CONCENTRATED always
                        // tries the first remaining host; any other policy picks a random index.
                        case DISPERSION://数据中心所有主机按顺序选
                            hostIndex++;
                            if (hostIndex >= hosts.size()) {
                                hostIndex = 0;
                            }
                            break;
                        case CONCENTRATED:
                            hostIndex = 0;
                            break;
                        default:
                            hostIndex = RandomUtils.nextInt(0, hosts.size());//[0, hosts.size())
                    }
                    JSONObject host = hosts.getJSONObject(hostIndex);
                    String hostId = host.getString("name");
                    if (!poolHostsSet.contains(hostId)) {//资源池中已无此主机
                        hosts.remove(hostIndex);
                        continue;
                    }
                    // Narrowing hosts to one entry makes both the datastore lookup and the
                    // capacity check apply to this host only.
                    launchConfigurationObj.put("hosts", new JSONArray() {{
                        add(hostId);
                    }});
                    JSONArray datastores;
                    if (datastoreCache.containsKey(hostId)) {
                        datastores = datastoreCache.get(hostId);
                    } else {
                        // Datastore options are fetched once per host and kept in the cache map;
                        // the removals and reorderings below change that cached array, so they
                        // carry over to later visits of the same host.
                        datastores = JSONArray.parseArray(pluginUtilService.getComboBoxOptionList(getDataStoreMethod, selectResourcePool.getAccountId(), launchConfigurationObj));
                        datastoreCache.put(hostId, datastores);
                    }
                    switch (resourcePoolStrategyType) {//移除不可用的存储，并按策略调整已分配过的存储的顺序
                        case DISPERSION://被分配过的放到最后面
                            // Walking backward keeps indices of elements still to visit stable
                            // while items are removed or moved to the end. Example: [d1, d2, d3]
                            // with d1 already used becomes [d2, d3, d1], so unused stores come
                            // first.
                            for (int i = datastores.size() - 1; i >= 0; i--) {//数组长度可能在循环体内部被修改
                                if (unavailableDatastoreNames.contains(datastores.getJSONObject(i).getString("name"))) {
                                    datastores.remove(i);
                                } else if (allocatedDatastores.contains(datastores.getJSONObject(i).getString("name"))) {
                                    Object tmpC = datastores.get(i);
                                    datastores.remove(i);
                                    datastores.add(tmpC);
                                }
                            }
                            break;
                        case CONCENTRATED://被分配过的放到最前面
                            // CONCENTRATED moves datastores already used to the front so new VMs
                            // pile onto them.
                            for (int i = 0; i < datastores.size(); i++) {//数组长度可能在循环体内部被修改
                                if (unavailableDatastoreNames.contains(datastores.getJSONObject(i).getString("name"))) {
                                    datastores.remove(i);
                                } else if (allocatedDatastores.contains(datastores.getJSONObject(i).getString("name"))) {
                                    Object tmpC = datastores.get(i);
                                    datastores.remove(i);
                                    datastores.add(0, tmpC);
                                }
                            }
                            break;
                        default:
                            break;//RANDOM时包含资源不足情况,由后续逻辑处理
                    }
                    // A host with no usable datastore is dropped and the search restarts from the
                    // first host.
                    if (datastores.size() == 0) {
                        hosts.remove(hostIndex);
                        hostIndex = 0;
                        continue;
                    }
                    for (int datastoreIndex; datastores.size() > 0; ) {
                        // RANDOM picks any remaining datastore; the other policies take the first,
                        // whose order was set above.
                        if (resourcePoolStrategyType.equals(ResourcePoolStrategyType.RANDOM)) {
                            datastoreIndex = RandomUtils.nextInt(0, datastores.size());//[0, datastores.size())
                        } else {
                            datastoreIndex = 0;
                        }
                        JSONObject datastore = datastores.getJSONObject(datastoreIndex);
                        String datastoreName = datastore.getString("name");
                        // A datastore no longer listed in the pool's configuration is discarded,
                        // not tried.
                        if (!poolDatastoresSet.contains(datastoreName)) {//资源池中已无此存储
                            datastores.remove(datastoreIndex);
                            continue;
                        }
                        launchConfigurationObj.put("datastoreNames", new JSONArray() {{
                            add(datastoreName);
                        }});
                        // The check gets a one-element array holding the merged configuration with
                        // a single host and datastore.
                        JSONArray checkData = new JSONArray();
                        checkData.add(launchConfigurationObj);
                        ResultHolder rh = resourcePoolCapacityCheck(checkData);
                        // On success one reservation per VM is saved with the order ids; breaking
                        // out lets the outer loop pick the next host under the policy.
                        if (rh.isSuccess()) {
                            List<VmResourceAllocate> allocateList = (List) rh.getData();
                            for (int i = 0; i < allocateList.size(); i++) {
                                VmResourceAllocate tmp = allocateList.get(i);
                                tmp.setOrderId(orderId);
                                tmp.setOrderItemId(orderItemId);
                                resourceAllocateService.save(tmp);
                            }
                            allocates.addAll(allocateList);
                            allocatedHosts.add(hostId);
                            allocatedDatastores.add(datastoreName);
                            if (allocates.size() == count) break;
                            break;//由于主机序列的更新外层主机循环需要break
                        } else {
                            exceptionMsg = rh.getMessage();
                            // A failing check carries the set of short resource types as its data.
                            HashSet<ResourcePoolConstants.CapacityType> unAvailableList = (HashSet) rh.getData();
                            if (unAvailableList.size() > 0) {
                                // CPU or memory shortage is a host property, so the whole host is
                                // dropped; only a pure storage shortage drops just the datastore.
                                if (unAvailableList.contains(ResourcePoolConstants.CapacityType.CPU) || unAvailableList.contains(ResourcePoolConstants.CapacityType.MEMORY)) {//主机CPU、内存资源不足移除主机
                                    hosts.remove(hostIndex);
                                    hostIndex = 0;
                                    break;
                                } else {//能确定的是存储资源不足，直接移除存储
                                    unavailableDatastoreNames.add(datastoreName);
                                    // A datastore found full is marked unusable and removed from
                                    // the used set, so reordering never brings it back.
                                    allocatedDatastores.remove(datastoreName);//全局标记过不可用，内存中原来已分配也要删除
                                    datastores.remove(datastoreIndex);
                                    if (datastores.size() == 0) {
                                        hosts.remove(hostIndex);
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                }
                // Reservation is all-or-nothing per item: unless every VM got a place, all
                // reservations of the whole order are deleted and the last check message, or a
                // default one, is thrown.
                if (allocates.size() == count) {
                    allAllocates.addAll(allocates);
                } else {
                    resourceAllocateService.deleteAllocateByOrder(orderId);//资源不足时删除该订单全部已预扣资源
                    throw new RuntimeException(StringUtils.isBlank(exceptionMsg) ? "可用计算资源不足，请修改资源池或联系管理员分配" : exceptionMsg);
                }
            } catch (RuntimeException e) {
                // Runtime exceptions, including the shortage above, propagate unchanged; only
                // checked exceptions are logged and replaced by a generic message.
                throw e;
            } catch (Exception e) {
                LogUtil.error(LogUtil.getExceptionDetailsToStr(e));
                throw new RuntimeException("获取可用计算资源时发生错误，请联系系统管理员");
            }
        }
        return allAllocates;
    }

    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public ResultHolder resourcePoolCapacityCheck(JSONArray data) {
        // These maps sum demand of items earlier in the same call, so two VMs in one call on one
        // host both count.
        Map<String, Long> datastoreName_used = new HashMap<>();
        Map<String, Integer> hostCpuCount_used = new HashMap<>();
        Map<String, Long> hostMemoryMb_used = new HashMap<>();
        HashSet<ResourcePoolConstants.CapacityType> unAvailableDevice = new HashSet<>();//设备
        List<VmResourceAllocate> allocates = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject dataItem = data.getJSONObject(i);
            JSONArray selectResourcePoolIds = dataItem.getJSONArray("userSelectResourcePoolIds");
            if (CollectionUtils.isEmpty(selectResourcePoolIds)) {
                throw new RuntimeException("获取资源池失败，请重试！");
            }
            // Only the first selected pool id is used; its limits decide every check for this
            // item.
            ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(selectResourcePoolIds.getString(0));
            String poolId = resourcePool.getId();
            String accountId = resourcePool.getAccountId();
            String datacenter = dataItem.getString("regionId");
            String cluster = dataItem.getString("cluster");
            Long diskSize = dataItem.getLong("diskSize");
            JSONArray dataDisk = dataItem.getJSONArray("dataDisk");
            if (dataDisk != null) {
                for (int j = 0; j < dataDisk.size(); j++) {
                    // Total disk is the system disk plus every data disk. Example: diskSize 40
                    // with dataDisk [100, 50] gives 190.
                    diskSize += dataDisk.getInteger(j);
                }
            }
            Integer cpuCount = dataItem.getInteger("cpuCount");
            Long memorySize = dataItem.getLong("memory");
            JSONArray hostIds = dataItem.getJSONArray("hosts");
            JSONArray datastoreNames = dataItem.getJSONArray("datastoreNames");
            if (CollectionUtils.isEmpty(hostIds)) {
                throw new RuntimeException("无法获取宿主机，请联系系统管理员处理！");
            }
            if (CollectionUtils.isEmpty(datastoreNames)) {
                throw new RuntimeException("无法获取存储，请联系系统管理员处理！");
            }
            String hostId = hostIds.getString(0);
            String datastoreName = datastoreNames.getString(0);
            CheckUtils.checkBlankWithExcetion(datacenter, "数据中心");
            CheckUtils.checkBlankWithExcetion(cluster, "集群");
            CheckUtils.checkBlankWithExcetion(poolId, "目标资源池");
            CheckUtils.checkNullWithExcetion(diskSize, "磁盘大小");
            CheckUtils.checkBlankWithExcetion(datastoreName, "存储");
            CheckUtils.checkNullWithExcetion(memorySize, "内存");
            CheckUtils.checkBlankWithExcetion(hostId, "计算资源");
            CheckUtils.checkNullWithExcetion(cpuCount, "CPU数量");

            // Datastore totals are keyed by name plus account id, so equal names under different
            // accounts stay separate.
            String key = datastoreName + accountId;//同名的存储可能属于不同的云账号
            if (datastoreName_used.containsKey(key)) {
                datastoreName_used.put(key, datastoreName_used.get(key) + diskSize);
            } else {
                datastoreName_used.put(key, diskSize);
            }
            if (hostCpuCount_used.containsKey(hostId)) {
                hostCpuCount_used.put(hostId, hostCpuCount_used.get(hostId) + cpuCount);
            } else {
                hostCpuCount_used.put(hostId, cpuCount);
            }
            if (hostMemoryMb_used.containsKey(hostId)) {
                hostMemoryMb_used.put(hostId, hostMemoryMb_used.get(hostId) + memorySize);
            } else {
                hostMemoryMb_used.put(hostId, memorySize);
            }
            //2.查询宿主机，未找到时按集群汇总
            CloudHost cloudHost = cloudResourceService.getHostByName(accountId, hostId);
            if (cloudHost == null) {
                // When the host name is one of these two marker values, the hosts of the cluster
                // are summed into the first host's object and checked as one host.
                if (ResourcePoolConstants.DrsType.vmware.getValue().equals(hostId) || "only-a-flag".equals(hostId)) {
                    List<CloudHost> hosts = cloudResourceService.getHostByCluster(accountId, datacenter, cluster);
                    if (hosts.size() > 0) {
                        cloudHost = hosts.get(0);
                        for (int j = 1; j < hosts.size(); j++) {
                            cloudHost.setNumCpuCores(cloudHost.getNumCpuCores() + hosts.get(j).getNumCpuCores());
                            cloudHost.setVmCpuCores(cloudHost.getVmCpuCores() + hosts.get(j).getVmCpuCores());
                            cloudHost.setCpuAllocated(cloudHost.getCpuAllocated() + hosts.get(j).getCpuAllocated());
                            cloudHost.setCpuTotal(cloudHost.getCpuTotal() + hosts.get(j).getCpuTotal());
                            cloudHost.setMemoryAllocated(cloudHost.getMemoryAllocated() + hosts.get(j).getMemoryAllocated());
                            cloudHost.setMemoryTotal(cloudHost.getMemoryTotal() + hosts.get(j).getMemoryTotal());
                            cloudHost.setVmRunningMemoryTotal(cloudHost.getVmRunningMemoryTotal() + hosts.get(j).getVmRunningMemoryTotal());
                        }
                    }
                }
                if (cloudHost == null) {
                    throw new RuntimeException("无法获取宿主机 " + hostId + " ，请联系管理员检查云账号同步数据是否正常");
                }
            }
            VsphereDatastore cloudDatastore = cloudResourceService.getVsphereDatastoreByName(accountId, datacenter, datastoreName);
            if (cloudDatastore == null) {
                throw new RuntimeException("无法获取存储器 " + datastoreName + " ，请联系管理员检查云账号同步数据是否正常");
            }
            // Converts requested cores into the units of cpuAllocated: allocated CPU per running
            // VM core, or 100.0 with no running cores. Example: cpuAllocated 8000 over 4 running
            // cores gives 2000 per core.
            Double cpuMultiple = (cloudHost.getVmRunningCpuCores() > 0) ? (cloudHost.getCpuAllocated() / cloudHost.getVmRunningCpuCores() * 1.0) : 100.0;
            Long lastHostTime = cloudHost.getLastSyncTimestamp();
            Long lastDatastoreTime = cloudDatastore.getLastSyncTimestamp();
            //3.查询本地化的预置信息
            VmResourceAllocate datastoreCapacity = resourceAllocateService.getDatastoreCapacity(datastoreName, lastDatastoreTime);
            datastoreCapacity.setDisk(datastoreCapacity.getDisk() + datastoreName_used.get(key));
            VmResourceAllocate hostCapacity = resourceAllocateService.getComputerCapacity(hostId, lastHostTime);
            hostCapacity.setCpu(hostCapacity.getCpu() + (hostCpuCount_used.get(hostId) == null ? 0 : hostCpuCount_used.get(hostId)));
            hostCapacity.setMemory(hostCapacity.getMemory() + (hostMemoryMb_used.get(hostId) == null ? 0L : hostMemoryMb_used.get(hostId)));
            // Stale reservations are pruned using the earlier of the two sync times.
            Long lastSyncTimeForDelete = lastDatastoreTime > lastHostTime ? lastHostTime : lastDatastoreTime;
            resourceAllocateService.deleteUnuseful(lastSyncTimeForDelete);
            //4.按资源池配置校验容量
            String msg = "";
            if (resourcePool == null) {
                throw new RuntimeException("无法根据已有参数获取指定资源池");
            }
            try {
                // Fails when allocated CPU plus requested cores times the multiple reaches the
                // pool's usage cap. Example: total 20000 at 80% gives a cap of 16000; 12000 plus 2
                // cores times 2000 equals 16000, and reaching the cap counts as failing.
                if ((cloudHost.getCpuAllocated() + hostCapacity.getCpu() * cpuMultiple) >= (cloudHost.getCpuTotal() * resourcePool.getCpuMaxUsedPercentage() / 100.0)) {
                    msg += "预留CPU容量不足，剩余不足" + (100 - resourcePool.getCpuMaxUsedPercentage()) + "%、";
                    unAvailableDevice.add(ResourcePoolConstants.CapacityType.CPU);
                    LogUtil.info(msg + String.format("计算参数  %s + (%s * %s) >= %s * %s / 100.0", cloudHost.getCpuAllocated(), hostCapacity.getCpu(), cpuMultiple, cloudHost.getCpuTotal(), resourcePool.getCpuMaxUsedPercentage()));
                }
                if (resourcePool.getCpuConfigRatio() != null && resourcePool.getCpuConfigRatio() > 0) {
                    // Checked only when a ratio above 0 is set. Example: 16 physical cores with
                    // ratio 200 allow 2.0; 28 VM cores plus 4 requested is 32/16 = 2.0, which
                    // fails. Zero physical cores are treated as 1.
                    if ((cloudHost.getVmCpuCores() + hostCapacity.getCpu()) / ((double) (cloudHost.getNumCpuCores() > 0 ? cloudHost.getNumCpuCores() : 1) * 1.0) >= (resourcePool.getCpuConfigRatio() / 100.0)) {
                        msg += "CPU 配置比将超出设定值 " + resourcePool.getCpuConfigRatio() + "%、";
                        unAvailableDevice.add(ResourcePoolConstants.CapacityType.CPU);
                        LogUtil.info(msg + String.format("计算参数  (%s + %s) / (%s * 1.0) >= %s / 100.0", cloudHost.getVmCpuCores(), hostCapacity.getCpu(), cloudHost.getNumCpuCores(), resourcePool.getCpuConfigRatio()));
                    }
                }
                // Memory uses no multiple: allocated memory plus reserved memory against total
                // times the cap percentage.
                if ((cloudHost.getMemoryAllocated() + hostCapacity.getMemory()) >= (cloudHost.getMemoryTotal() * resourcePool.getMemMaxUsedPercentage() / 100.0)) {
                    msg += "预留内存容量不足，剩余不足" + (100 - resourcePool.getMemMaxUsedPercentage()) + "%、";
                    unAvailableDevice.add(ResourcePoolConstants.CapacityType.MEMORY);
                    LogUtil.info(msg + String.format("计算参数  %s + %s >= %s * %s / 100.0", cloudHost.getMemoryAllocated(), hostCapacity.getMemory(), cloudHost.getMemoryTotal(), resourcePool.getMemMaxUsedPercentage()));
                }
                if (resourcePool.getMemConfigRatio() != null && resourcePool.getMemConfigRatio() > 0) {
                    // Memory over-provisioning compares running VM memory plus reserved memory
                    // with total memory.
                    if ((cloudHost.getVmRunningMemoryTotal() + hostCapacity.getMemory()) / ((double) (cloudHost.getMemoryTotal() > 0 ? cloudHost.getMemoryTotal() : 1) * 1.0) >= (resourcePool.getMemConfigRatio() / 100.0)) {
                        msg += "内存 配置比将超出设定值 " + resourcePool.getMemConfigRatio() + "%、";
                        unAvailableDevice.add(ResourcePoolConstants.CapacityType.MEMORY);
                        LogUtil.info(msg + String.format("计算参数  (%s + %s) / (%s * 1.0) >= %s / 100.0", cloudHost.getVmRunningMemoryTotal(), hostCapacity.getMemory(), cloudHost.getMemoryTotal(), resourcePool.getMemConfigRatio()));
                    }
                }
                // Used storage is capacity minus free space plus reserved disk. Example: capacity
                // 1000, free 300 and reserved 100 give 800, which reaches an 80% cap of 800 and
                // fails.
                if ((cloudDatastore.getCapacity() - cloudDatastore.getFreeSpace() + datastoreCapacity.getDisk()) >= (cloudDatastore.getCapacity() * resourcePool.getStorageMaxUsedPercentage() / 100.0)) {
                    msg += "预留存储容量不足，剩余不足" + (100 - resourcePool.getStorageMaxUsedPercentage()) + "%";
                    unAvailableDevice.add(ResourcePoolConstants.CapacityType.DISK);
                    LogUtil.info(msg + String.format("计算参数  (%s - %s) + %s >= %s * %s / 100.0", cloudDatastore.getCapacity(), cloudDatastore.getFreeSpace(), datastoreCapacity.getDisk(), cloudDatastore.getCapacity(), resourcePool.getStorageMaxUsedPercentage()));
                }
                if (resourcePool.getStorageConfigRatio() != null && resourcePool.getStorageConfigRatio() > 0) {
                    // Provisioned space plus reserved disk over capacity, compared with the pool's
                    // storage over-provisioning ratio.
                    if ((cloudDatastore.getProvisioned() + datastoreCapacity.getDisk()) / ((double) (cloudDatastore.getCapacity() > 0 ? cloudDatastore.getCapacity() : 1) * 1.0) >= (resourcePool.getStorageConfigRatio() / 100.0)) {
                        msg += "存储 配置比将超出设定值 " + resourcePool.getStorageConfigRatio() + "%、";
                        unAvailableDevice.add(ResourcePoolConstants.CapacityType.DISK);
                        LogUtil.info(msg + String.format("计算参数  (%s + %s) / (%s * 1.0) >= %s / 100.0", cloudDatastore.getProvisioned(), datastoreCapacity.getDisk(), cloudDatastore.getCapacity(), resourcePool.getStorageConfigRatio()));
                    }
                }
            } catch (Exception e) {
                // An exception in the checks is logged and swallowed; only checks already failed
                // before it contribute to the message.
                LogUtil.error(LogUtil.getExceptionDetailsToStr(e));
            }
            if (StringUtils.isNotBlank(msg)) {
                // Returns at the first failing item; allocations built for earlier items are
                // discarded, and the short resource types travel in data.
                return new ResultHolder(false, "总行[" + resourcePool.getName() + "]" + msg + "请选择其他资源池或联系管理员扩容！", unAvailableDevice);
            }
            // Order ids are not set here; allocateResource fills them before saving.
            VmResourceAllocate allocate = new VmResourceAllocate();
            allocate.setCredentialId(accountId);
            allocate.setHost(hostId);
            allocate.setDatastore(datastoreName);
            allocate.setCpu(cpuCount);
            allocate.setMemory(memorySize);
            allocate.setDisk(diskSize);
            allocates.add(allocate);
        }
        return new ResultHolder(allocates);
    }

    /**
     * Input is a three-element array: organizations, workspaces, and pool ids to clear. Each
     * organization or workspace has its typed grants replaced by the pool ids listed on it.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public void allocateResourcePool(JSONArray jsonArray) {
        // 为组织或工作空间写入资源池权限
        Consumer<JSONObject> consumer = jsonObject -> {
            List<String> resourcePoolIds = jsonObject.getJSONArray("resourcePoolIds").toJavaList(String.class);
            if (CollectionUtils.isNotEmpty(resourcePoolIds)) {
                resourcePoolIds.stream().forEach(resourcePoolId -> {
                    // level is read as a string, so the numeric 1 from the tree built above
                    // compares as "1"; any other level is stored as WORKSPACE.
                    String type = "1".equals(jsonObject.getString("level")) ? ResourceTypeConstants.ORGANIZATION.name() : ResourceTypeConstants.WORKSPACE.name();
                    ResourcePoolPermission poolPermission = createResourcePoolPermission(resourcePoolId, jsonObject.getString("id"), type);
                    resourcePoolPermissionMapper.insert(poolPermission);
                });
            }
        };
        JSONArray organizations = jsonArray.getJSONArray(0);
        JSONArray workspaces = jsonArray.getJSONArray(1);
        JSONArray allResourcePoolIds = jsonArray.getJSONArray(2);
        ResourcePoolPermissionExample example = new ResourcePoolPermissionExample();
        if (CollectionUtils.isNotEmpty(organizations)) {
            for (int i = 0; i < organizations.size(); i++) {
                JSONObject organization = organizations.getJSONObject(i);
                String organizationId = organization.getString("id");
                // clear() keeps criteria of the previous iteration from carrying into this delete.
                example.clear();
                example.createCriteria().andSourceIdEqualTo(organizationId).andTypeEqualTo(ResourceTypeConstants.ORGANIZATION.name());
                resourcePoolPermissionMapper.deleteByExample(example);
                consumer.accept(organization);
            }
        }
        if (workspaces != null) {
            for (int i = 0; i < workspaces.size(); i++) {
                String workspaceId = workspaces.getJSONObject(i).getString("id");
                example.clear();
                example.createCriteria().andSourceIdEqualTo(workspaceId).andTypeEqualTo(ResourceTypeConstants.WORKSPACE.name());
                resourcePoolPermissionMapper.deleteByExample(example);
                consumer.accept(workspaces.getJSONObject(i));
            }
        }
        // 清除这些资源池的全部权限记录
        if (allResourcePoolIds.size() > 0) {
            List<String> list = allResourcePoolIds.toJavaList(String.class);
            ResourcePoolPermissionExample ex = new ResourcePoolPermissionExample();
            ex.createCriteria().andResourcePoolIdIn(list);
            resourcePoolPermissionMapper.deleteByExample(ex);
        }
    }

    /**
     * Result of a capacity check: a success carries allocations in data, a failure carries a
     * message and the set of short resource types.
     */
    public class ResultHolder {
        public ResultHolder() {
            this.success = true;
        }

        /**
         * Success constructor used when every item of a check passes.
         */
        public ResultHolder(Object data) {
            this.data = data;
            this.success = true;
        }

        public ResultHolder(boolean success, String msg) {
            this.success = success;
            this.message = StringUtils.trim(msg);
        }

        /**
         * 失败时记录错误日志，data 中可携带不足的资源类型
         *
         * @param success
         * @param msg
         * @param data
         */
        public ResultHolder(boolean success, String msg, Object data) {
            // Only failures are logged, at error level, when they are built.
            if (!success) {
                LogUtil.error(msg);
            }
            this.success = success;
            this.message = StringUtils.trim(msg);
            this.data = data;
        }

        /**
         * Initialisers run before each constructor body, so the constructors' assignments win; the
         * two-argument form leaves data as the empty string.
         */
        private boolean success = false;
        private String message;
        private Object data = "";

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * Static, so the flag and start time are shared by every caller of resourcePoolCheck in the
     * JVM.
     */
    private static boolean resourcePoolRunning = false;
    private static long lastResourcePoolTime = 0;

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void resourcePoolCheck() {
        // Set only after this call takes the flag, so a rejected call's finally block does not
        // clear the flag of the run in progress.
        boolean started = false;
        try {
            if (resourcePoolRunning) {
                F2CException.throwException(new Date(lastResourcePoolTime) + " 开始的同步任务仍在进行中！");
            }
            resourcePoolRunning = true;
            started = true;
            lastResourcePoolTime = System.currentTimeMillis();
            LogUtil.info("::::::开始同步资源池下拉框");
            // A null example selects all pools with their launch configuration.
            List<ResourcePool> list = resourcePoolMapper.selectByExampleWithBLOBs(null);
            for (ResourcePool pool : list) {
                try {
                    // Only pools whose options were refreshed are written and have their network
                    // rows rebuilt; a failure on one pool is logged and the loop moves on.
                    if (updateCheckAllItemsForPool(pool)) {
                        LogUtil.info("::::::开始更新资源池，资源池名称: {}, 资源ID: {}", pool.getName(), pool.getId());
                        updateByPrimaryKey(pool);
                        addResourcePoolCloudNetworkMapping(true, pool.getId(), pool.getAccountId(), pool.getLaunchConfiguration());
                        LogUtil.info("::::::成功更新资源池，资源池名称: {}, 资源ID: {}", pool.getName(), pool.getId());
                    }
                } catch (Exception e) {
                    LogUtil.error("::::::更新资源池选项失败，资源池名称: {}, 资源ID: {}, 错误信息: {}", pool.getName(), pool.getId(), LogUtil.getExceptionDetailsToStr(e));
                }
            }
            LogUtil.info("::::::结束同步资源池下拉框");
        } catch (Exception e) {
            LogUtil.error("::::::同步资源池失败。错误信息: ", e);
        } finally {
            // 只由启动了同步任务的调用清除运行标记
            if (started) {
                resourcePoolRunning = false;
            }
        }
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void updateByPrimaryKey(ResourcePool pool) {
        resourcePoolMapper.updateByPrimaryKeySelective(pool);
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public boolean updateCheckAllItemsForPool(ResourcePool pool) {
        boolean isUpgrade = false;
        String credentialId = pool.getAccountId();
        JSONArray launchConfiguration = JSONArray.parseArray(pool.getLaunchConfiguration());
        //1.首先获取全部需要全选的按钮，解析逻辑
        HashSet<String> related = new HashSet<>();
        HashSet<String> readyRelated = new HashSet<>();
        int index = 0;
        do {
            for (int i = 0; i < launchConfiguration.size(); i++) {
                JSONObject item = launchConfiguration.getJSONObject(i);
                try {
                    // An item is refreshed if it has a plugin method and is queued, or, on the
                    // first pass only, if it is marked autoSelectAll.
                    if ((item.containsKey("method") && StringUtils.isNotBlank(item.getString("method")) && related.contains(item.getString("name"))) || (index == 0 && item.containsKey("autoSelectAll") && "true".equalsIgnoreCase(item.getString("autoSelectAll")))) {
                        isUpgrade = true;
                        // The whole configuration is rebuilt into an object for each item, so it
                        // reflects values updated earlier in the same pass.
                        String optionListStr = getComboBoxOptionList(item.getString("method"), credentialId, pluginService.jsonArrToObject(launchConfiguration));
                        // A null means the plugin call failed; the item keeps its old values and
                        // counts as done.
                        if (optionListStr == null) {
                            readyRelated.add(item.getString("name"));
                            related.remove(item.getString("name"));
                            continue;
                        }
                        JSONArray values = new JSONArray();
                        JSONArray optionList = JSONArray.parseArray(optionListStr);
                        String valueField = item.getString("valueField");
                        // A required item with no options stops the whole refresh; false is
                        // returned before the configuration is written back, so the pool keeps its
                        // stored values.
                        if (item.getBoolean("required") && CollectionUtils.isEmpty(optionList)) {
                            //假如设置为必填的话，检查完VCenter下拉框计算资源为空，直接return。否则跳过
                            LogUtil.error("::::::更新资源池全选选项失败(由于从VCenter获取optionList为空)，资源池ID: " + pool.getId() + ", item: " + JSONObject.toJSONString(item));
                            return false;
                        }
                        if ("true".equalsIgnoreCase(item.getString("autoSelectAll"))) {
                            for (int j = 0; j < optionList.size(); j++) {
                                values.add(optionList.getJSONObject(j).getString(valueField));
                            }
                        } else {
                            //只保留仍存在于最新选项中的原有value
                            JSONArray oldValues = item.getJSONArray("value");
                            for (int j = 0; j < optionList.size(); j++) {
                                String value = optionList.getJSONObject(j).getString(valueField);
                                if (oldValues.contains(value))
                                    values.add(value);
                            }
                        }
                        if (item.getBoolean("required") && CollectionUtils.isEmpty(values)) {
                            //假如设置为必填的话，检查完VCenter下拉框和资源池交集为空，直接return。否则跳过
                            LogUtil.error("::::::更新资源池全选选项失败(由于从VCenter获取optionList与资源池中保存的value交集为空)，资源池ID: " + pool.getId() + ", item: " + JSONObject.toJSONString(item));
                            return false;
                        }
                        item.put("value", values);
                        item.put("optionList", optionList);
                        readyRelated.add(item.getString("name"));
                        related.remove(item.getString("name"));
                        // Dependent items are queued and removed from the done set, so they are
                        // refreshed again with this item's new value even if already handled in
                        // this pass.
                        if (item.containsKey("related") && item.getJSONArray("related") != null) {
                            JSONArray tmpRelated = item.getJSONArray("related");
                            for (int j = 0; j < tmpRelated.size(); j++) {
                                readyRelated.remove(tmpRelated.getString(j));//可能被后面的覆盖
                                related.add(tmpRelated.getString(j));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure on one item, such as a missing value array, is logged and the
                    // item is treated as done so the loop can end.
                    LogUtil.error("::::::更新资源池全选选项失败，资源池ID: " + pool.getId() + ", item: " + JSONObject.toJSONString(item), e);
                    readyRelated.add(item.getString("name"));
                    related.remove(item.getString("name"));
                }
            }
            for (String tmp : readyRelated) {
                // Items refreshed in this pass are dropped from the queue so the next pass handles
                // only items newly marked as dependent.
                related.remove(tmp);//已更新过的项不再重复处理
            }
            index++;
        } while (related.size() > 0); //存在后面注册的需要用到前面的参数，比如Network_0需要用到Region_1的value
        pool.setLaunchConfiguration(launchConfiguration.toJSONString());
        return isUpgrade;
    }

    /**
     * Calls the named plugin method with the credential and configuration, returning its result as
     * JSON text or null on any failure.
     */
    public String getComboBoxOptionList(String reflectionMethod, String accountId, JSONObject launchConfigurationObjectJsonArray) {
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        Object[] methodParams = new Object[1];
        //获取宿主机时不传入网络参数
        if ("getHosts".equals(reflectionMethod)) {
            // Removes the key from the caller's object itself, not from a copy, so the caller's
            // configuration no longer has network afterwards.
            launchConfigurationObjectJsonArray.remove("network");
        }
        try {
            JSONObject object = new JSONObject();
            object.put("credential", cloudAccount.getCredential());
            object.putAll(launchConfigurationObjectJsonArray);
            //列表特殊处理，标记前缀+JSON数据串
            if (object.get("host") instanceof JSONArray) {
                // A host list is passed as a marker prefix followed by the list's JSON text, not
                // as an array.
                object.put("host", "ONLY-FLAG-LIST:" + object.get("host").toString());
            }
            methodParams[0] = object.toString();
        } catch (Exception e) {
            return null;
        }
        try {
            Object result = pluginService.executePluginMethod(cp, reflectionMethod, methodParams);
            // A null result is also returned as null, which callers treat the same as a failed
            // call.
            if (result == null) return null;
            return JSONObject.toJSONString(result);
        } catch (Exception e) {
            LogUtil.error("获取下拉框列表失败，credentialId: " + accountId, e);
            return null;
        }
    }

    public void saveAutoResourcePool(ResourcePool resourcePool) {
        // Writes only when no pool already has this name; otherwise the call does nothing.
        if (isNewCluster(resourcePool.getName())) {
            if (resourcePool.getName().length() > 255) {
                // Names over 255 characters are cut to 254. Example: a 300-character name is
                // stored as its first 254 characters.
                resourcePool.setName(resourcePool.getName().substring(0, 254));
            }
            ResourcePoolExample example = new ResourcePoolExample();
            example.createCriteria().andIdEqualTo(resourcePool.getId());
            if (StringUtils.isNotBlank(resourcePool.getLaunchConfiguration())) {
                resourcePool.setLaunchConfiguration(pluginService.doSomethingBeforeSaveProduct(resourcePool.getLaunchConfiguration()));
            }
            List<ResourcePool> resourcePools = resourcePoolMapper.selectByExampleWithBLOBs(example);
            if (!CollectionUtils.isEmpty(resourcePools)) {
                // Selective update: null fields of the incoming pool leave stored values,
                // including creation time, as they are; no operation log is written on this path.
                resourcePoolMapper.updateByExampleSelective(resourcePool, example);
            } else {
                resourcePool.setCreateTime(System.currentTimeMillis());
                resourcePoolMapper.insert(resourcePool);
            }
            addResourcePoolCloudNetworkMapping(!CollectionUtils.isEmpty(resourcePools), resourcePool.getId(), resourcePool.getAccountId(), resourcePool.getLaunchConfiguration());
        }
    }

    /**
     * All pools of one account, with full configuration text.
     */
    public List<ResourcePool> listResourcePool(String accountId) {
        ResourcePoolExample example = new ResourcePoolExample();
        example.createCriteria().andAccountIdEqualTo(accountId);
        return resourcePoolMapper.selectByExampleWithBLOBs(example);
    }


    /**
     * For vSphere accounts only, rebuilds the pool's network rows from the provider network ids in
     * the network item; a missing account counts as non-vSphere and returns.
     */
    public void addResourcePoolCloudNetworkMapping(Boolean editResourcePool, String resourcePoolId, String accountId, String launchConfiguration) {
        if (!StringUtils.equals(Optional.ofNullable(cloudAccountMapper.selectByPrimaryKey(accountId)).orElse(new CloudAccount()).getPluginName(), "bralelor-vsphere-plugin")) {
            return;
        }
        // On edit the old rows are deleted first so repeated saves do not duplicate them.
        if (editResourcePool && StringUtils.isNotBlank(resourcePoolId)) {
            ResourcePoolCloudNetworkMappingExample example = new ResourcePoolCloudNetworkMappingExample();
            ResourcePoolCloudNetworkMappingExample.Criteria criteria = example.createCriteria();
            criteria.andResourcePoolIdEqualTo(resourcePoolId);
            resourcePoolCloudNetworkMappingMapper.deleteByExample(example);
            LogUtil.info(String.format("已删除资源池主键【%s】关联的网络中间表", resourcePoolId));
        }

        JSONObject networkItem = pluginService.getLaunchConfigurationItem(JSONArray.parseArray(launchConfiguration), "network");
        JSONArray networkIds = networkItem.getJSONArray("value");
        for (int networkIndex = 0; networkIndex < networkIds.size(); networkIndex++) {
            String networkId = networkIds.getString(networkIndex);
            // Each provider network id is resolved within the account to its CloudNetwork primary
            // key, which is what the mapping stores; unknown ids are logged and skipped.
            CloudNetwork cloudNetwork = cloudNetworkService.getNetworkByAccoutAndNetworkId(accountId, networkId);
            if (cloudNetwork != null) {
                String networkPrimaryKey = cloudNetwork.getId();
                ResourcePoolCloudNetworkMapping mapping = new ResourcePoolCloudNetworkMapping() {{
                    this.setNetworkId(networkPrimaryKey);
                    this.setResourcePoolId(resourcePoolId);
                }};
                resourcePoolCloudNetworkMappingMapper.insertSelective(mapping);
                LogUtil.info(String.format("已维护资源池主键【%s】关联网络主键【%s】的网络中间表", resourcePoolId, networkPrimaryKey));
            } else {
                LogUtil.error(String.format("根据云账号【%s】和networkId【%s】查找网络为null", accountId, networkId));
            }
        }
    }

    /**
     * Reports how many of the pool's networks have IP pool links. Color: red if none of several
     * have one, green if all do or the pool has no networks, yellow otherwise. Example: 2 of 3
     * gives 2/3, yellow.
     */
    public Map getNetworkStatusByResourcePoolId(String resourcePoolId) {
        List<String> networkIds = Optional.ofNullable(getNetworkIdByResourcePoolId(resourcePoolId)).orElse(new ArrayList<>()).stream().map(ResourcePoolCloudNetworkMapping::getNetworkId).collect(Collectors.toList());
        int size = networkIds.size();
        int count = 0;
        for (String networkId : networkIds) {
            List<NetworkIpPool> networkIpPoolRelation = cloudNetworkService.getNetworkIpPoolsByNetworkId(networkId);
            if (CollectionUtils.isNotEmpty(networkIpPoolRelation)) {
                count++;
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("networkStatus", count + "/" + size);
        String color = "yellow";
        if (count == 0) {
            if (size == 0) {
                color = "green";
            } else {
                color = "red";
            }
        } else {
            if (count == size) {
                color = "green";
            }
        }
        result.put("networkStatusColor", color);
        result.put("tipMessage", String.format("资源池共关联了%s个网络，其中有%s个网络处于开通状态", size, count));
        return result;
    }

    /**
     * Returns mapping rows, not bare ids; callers pull the network primary keys out of them.
     */
    private List<ResourcePoolCloudNetworkMapping> getNetworkIdByResourcePoolId(String resourcePoolId) {
        ResourcePoolCloudNetworkMappingExample example = new ResourcePoolCloudNetworkMappingExample();
        example.createCriteria().andResourcePoolIdEqualTo(resourcePoolId);
        return resourcePoolCloudNetworkMappingMapper.selectByExample(example);
    }


    /**
     * Rebuilds network rows for every pool of every vSphere account; passing true deletes existing
     * rows first, so running it again does not duplicate them.
     */
    public void maintainOldResourcePoolNetworkRelation() {
        CloudAccountExample example = new CloudAccountExample();
        example.createCriteria().andPluginNameEqualTo("bralelor-vsphere-plugin");
        List<String> accountIds = Optional.ofNullable(cloudAccountMapper.selectByExample(example)).orElse(new ArrayList<>()).stream().map(CloudAccount::getId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(accountIds)) {
            return;
        }
        List<ResourcePool> resourcePools = listResourcePoolByAccountIds(accountIds);
        if (resourcePools == null || resourcePools.size() == 0) {
            return;
        }
        for (ResourcePool resourcePool : resourcePools) {
            addResourcePoolCloudNetworkMapping(true, resourcePool.getId(), resourcePool.getAccountId(), resourcePool.getLaunchConfiguration());
        }
    }

    /**
     * Looks up the pool's linked networks by primary key, applying the request's further filters.
     */
    public List<ExtNetworkIpPool> getNetworksByResourcePoolId(String resourcePoolId, CloudNetworkRequest request) {
        List<String> networkIds = Optional.ofNullable(getNetworkIdByResourcePoolId(resourcePoolId)).orElse(new ArrayList<>()).stream().map(ResourcePoolCloudNetworkMapping::getNetworkId).collect(Collectors.toList());
        return cloudNetworkService.getCloudNetworksInNetworkIds(networkIds, request);
    }
}
