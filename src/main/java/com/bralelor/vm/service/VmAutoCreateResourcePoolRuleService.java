/*
 * Manages rules that turn newly discovered clusters of a cloud account into resource pools, plus
 * the create, update, delete, paging and workspace-permission views around those rules. A rule row
 * carries its account, data center, launch configuration, capacity settings, tag ids and workspace
 * permissions, the last three held as JSON text. Tag links are kept in step through the auto-pool
 * tag service on each insert, update and delete. Discovery starts at
 * autoFindClusterAndCreateResourcePool, which walks the enabled rules. It asks each account's
 * cloud plugin for clusters, keeps those the resource pool service reports as new, and creates one
 * pool per new cluster from the rule's settings, tags and permissions.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.PageUtils;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRule;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleExample;
import com.bralelor.vm.base.mapper.VmAutoResourcePoolRuleMapper;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class VmAutoCreateResourcePoolRuleService {
    @Resource
    private VmAutoResourcePoolRuleMapper vmAutoResourcePoolRuleMapper;
    @Resource
    private VmAutoResourcePoolTagService autoResourcePoolTagService;
    @Resource
    private PluginService pluginService;
    @Resource
    private AccountService accountService;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private ResourcePoolTagService resourcePoolTagService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private WorkspaceService workspaceService;

    public List<TreeNode> getResourcePoolWorkspaceTree(String resourcePoolRuleId) {
        // Both filters answer false for every id; the checked marks are applied below from the
        // rule's saved permissions.
        List<TreeNode> workspaceTree = workspaceService.getWorkspaceTree(organizationId -> false, workspaceId -> false);
        // An unknown rule id falls back to an empty rule, so there are no saved permissions to
        // mark and the tree comes back unchecked.
        Optional<VmAutoResourcePoolRule> opt = Optional.ofNullable(vmAutoResourcePoolRuleMapper.selectByPrimaryKey(resourcePoolRuleId));
        List<TreeNode> resourcePoolPermissions = JSONArray.parseArray(opt.orElse(new VmAutoResourcePoolRule()).getPermissions(), TreeNode.class);

        if (!CollectionUtils.isEmpty(resourcePoolPermissions) && !CollectionUtils.isEmpty(workspaceTree)) {
            // Indexes the current tree by id, covering top nodes and their direct children only;
            // deeper nodes are never looked up.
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
            // Builds the same two-level index over the saved permissions so ids can be matched
            // between the two trees.
            HashMap<String, TreeNode> sourceMap2 = resourcePoolPermissions.stream().reduce(new HashMap<>(), (map, treeNode) -> {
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
            // A checked saved node checks its current counterpart and all of that node's direct
            // children, e.g. a checked organization checks every workspace under it; unchecked
            // saved nodes leave the current node as loaded.
            for (String s : sourceMap2.keySet()) {
                TreeNode treeNode = sourceMap.get(s);
                TreeNode treeNode2 = sourceMap2.get(s);
                // 已保存的权限可能指向已不存在的工作空间
                if (treeNode2.isChecked() && treeNode != null) {
                    treeNode.setChecked(true);
                    if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                        treeNode.getChildren().forEach(child -> child.setChecked(true));
                    }
                }
            }
        }
        return workspaceTree;
    }

    public void saveNewAutoCreateResourcePoolRule(VmAutoResourcePoolRule vmAutoResourcePoolRule) {
        // Only one rule is allowed per account and data center; the count check runs before the
        // insert, and the tag ids from the tagIdArray JSON are mapped under the rule id after the
        // insert.
        if (vmAutoResourcePoolRuleMapper.isAccountIdExists(vmAutoResourcePoolRule.getAccountId(), vmAutoResourcePoolRule.getDataCenter()) == 0) {
            vmAutoResourcePoolRuleMapper.insertSelective(vmAutoResourcePoolRule);
            List<String> tags = JSONArray.parseArray(vmAutoResourcePoolRule.getTagIdArray(), String.class);
            autoResourcePoolTagService.saveTagMapping(vmAutoResourcePoolRule.getId(), tags);
        } else {
            F2CException.throwException("该云账号及数据中心已有自动发现资源池规则，请勿重复创建");
        }
    }

    public void updateAutoCreateResourcePoolRule(VmAutoResourcePoolRule vmAutoResourcePoolRule) {
        // Full-row update, unlike updateAutoCreateResourceClusterValue, which skips null fields;
        // the tag mapping is then saved again from the tagIdArray JSON.
        vmAutoResourcePoolRuleMapper.updateByPrimaryKey(vmAutoResourcePoolRule);
        List<String> tags = JSONArray.parseArray(vmAutoResourcePoolRule.getTagIdArray(), String.class);
        autoResourcePoolTagService.saveTagMapping(vmAutoResourcePoolRule.getId(), tags);
    }

    public void updateAutoCreateResourceClusterValue(VmAutoResourcePoolRule resourcePoolRule) {
        vmAutoResourcePoolRuleMapper.updateByPrimaryKeySelective(resourcePoolRule);
    }

    public void deleteAutoCreateResourcePoolRule(String id) {
        // Removes the rule and then its tag mappings; this method does not touch pools already
        // created from the rule.
        vmAutoResourcePoolRuleMapper.deleteByPrimaryKey(id);
        autoResourcePoolTagService.deleteMapping(id);
    }

    /**
     * Deletes each rule of the given accounts through deleteAutoCreateResourcePoolRule so their
     * tag mappings go too; if no rule matches, nothing is deleted.
     */
    public void deleteAutoCreateResourcePoolRuleByAccountId(List<String> idList) {
        VmAutoResourcePoolRuleExample example = new VmAutoResourcePoolRuleExample();
        VmAutoResourcePoolRuleExample.Criteria criteria = example.createCriteria();
        criteria.andAccountIdIn(idList);
        List<VmAutoResourcePoolRule> rulesToDelete = vmAutoResourcePoolRuleMapper.selectByExample(example);
        rulesToDelete.stream().forEach(x -> deleteAutoCreateResourcePoolRule(x.getId()));
    }

    public void stopOrOpenAutoCreateResourcePool(String id) {
        // Flips the enabled flag; the rule must exist, since a null result fails on getStatus.
        VmAutoResourcePoolRule active = vmAutoResourcePoolRuleMapper.selectByPrimaryKey(id);
        active.setStatus(!active.getStatus());
        vmAutoResourcePoolRuleMapper.updateByPrimaryKeySelective(active);
    }

    public Object getAutoCreateResourcePoolRulesByPage(VmAutoResourcePoolRule vmAutoResourcePoolRule, int goPage, int pSize) {
        VmAutoResourcePoolRuleExample example = new VmAutoResourcePoolRuleExample();
        VmAutoResourcePoolRuleExample.Criteria criteria = example.createCriteria();
        // PageHelper pages the next query run on this thread, so criteria may still be added after
        // startPage as long as selectByExample is that next query; true also asks for a total
        // count.
        Page page = PageHelper.startPage(goPage, pSize, true);
        // Each filter applies only when set; a null account, blank data center or null status
        // widens the result.
        if (vmAutoResourcePoolRule.getAccountId() != null) {
            criteria.andAccountIdEqualTo(vmAutoResourcePoolRule.getAccountId());
        }
        if (StringUtils.isNotBlank(vmAutoResourcePoolRule.getDataCenter())) {
            criteria.andDataCenterEqualTo(vmAutoResourcePoolRule.getDataCenter());
        }
        if (vmAutoResourcePoolRule.getStatus() != null) {
            criteria.andStatusEqualTo(vmAutoResourcePoolRule.getStatus());
        }
        example.setOrderByClause("create_time desc");
        return PageUtils.setPageInfo(page, vmAutoResourcePoolRuleMapper.selectByExample(example));
    }

    public VmAutoResourcePoolRule getVmAutoCreateResourcePoolRuleByPrimaryKey(String id) {
        return vmAutoResourcePoolRuleMapper.selectByPrimaryKey(id);
    }

    //自动寻找集群并创建资源池，一个VmAutoResourcePoolRule对应多个ResourcePool，
    //对应信息只有cluster不一样
    public void autoFindClutersAndCreateResourcePool(VmAutoResourcePoolRule poolRule, JSONArray poolConfiguration) throws Exception {
        // Asks the account's plugin for the clusters in the rule's region, keeps the names the
        // pool service reports as new, and writes them as the value of the configuration item
        // named cluster before handing off to batch creation; poolConfiguration is changed in
        // place.
        LogUtil.info("start find new clusters");
        CloudAccount cloudAccount = accountService.selectAccountById(poolRule.getAccountId());
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        Object[] methodparams = new Object[1];
        com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
        // The plugin method takes one JSON string argument holding regionId, read from the rule's
        // launch configuration item of that name, and the account credential.
        object.put("regionId", pluginService.getLaunchConfigurationItem(JSONArray.parseArray(poolRule.getLaunchConfiguration()), "regionId").getString("value"));
        CloudAccount account = new CloudAccount();
        account.setCredential(cloudAccount.getCredential());
        object.put("credential", account.getCredential());
        methodparams[0] = object.toString();
        Object result = pluginService.executePluginMethod(cp, "getClusters", methodparams);
        List<String> list = new ArrayList<>();
        // Round-tripping through JSON text turns whatever the plugin returns into a JSONArray of
        // objects that each carry a name field.
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(result));
        for (int i = 0; i < jsonArray.size(); i++) {
            if (resourcePoolService.isNewCluster(jsonArray.getJSONObject(i).getString("name"))) {
                list.add(jsonArray.getJSONObject(i).getString("name"));
            }
        }
        // Only the first item named cluster receives the new names.
        for(int i=0;i<poolConfiguration.size();i++){
            com.alibaba.fastjson.JSONObject jsonObject = poolConfiguration.getJSONObject(i);
            if("cluster".equals(jsonObject.getString("name"))){
                jsonObject.put("value",list);
                break;
            }
        }
        // Sets the rule's launch configuration in memory only; no update of the rule row is issued
        // here.
        poolRule.setLaunchConfiguration(JSON.toJSONString(poolConfiguration));
        LogUtil.info("end find new clusters");
        batchCreaterResourcePool(poolRule, poolConfiguration);
    }

    //批量创建新的资源池
    private void batchCreaterResourcePool(VmAutoResourcePoolRule poolRule, JSONArray poolConfiguration) {
        LogUtil.info("start batch create resource pool");
        JSONObject originClusterItem = pluginService.getLaunchConfigurationItem(JSONArray.parseArray(poolRule.getLaunchConfiguration()), "cluster");
        originClusterItem.put("inputType", "combobox");
        originClusterItem.remove("autoSelectAll");

        // The cluster item of the passed configuration holds the new cluster names; without it no
        // pool can be built.
        JSONObject clusterItem = pluginService.getLaunchConfigurationItem(poolConfiguration, "cluster");
        if (clusterItem == null) {
            F2CException.throwException("Cluster Cannot Be Null !");
        }

        JSONArray values = clusterItem.getJSONArray("value");

        // Creates one pool per new cluster name, each with a fresh random id and the rule's
        // capacity limits, ratios and check flag; an empty list creates nothing.
        for (Object value : values) {
            String clusterName = String.valueOf(value);
            ResourcePool  resourcePool = new ResourcePool();
            String idstr = UUID.randomUUID().toString();
            resourcePool.setId(idstr);
            resourcePool.setName(clusterName);
            resourcePool.setDescription(clusterName);
            resourcePool.setAccountId(poolRule.getAccountId());
            resourcePool.setCpuMaxUsedPercentage(poolRule.getCpuMaxUsedPercentage());
            resourcePool.setMemMaxUsedPercentage(poolRule.getMemMaxUsedPercentage());
            resourcePool.setStorageMaxUsedPercentage(poolRule.getStorageMaxUsedPercentage());
            resourcePool.setCpuConfigRatio(poolRule.getCpuConfigRatio());
            resourcePool.setMemConfigRatio(poolRule.getMemConfigRatio());
            resourcePool.setStorageConfigRatio(poolRule.getStorageConfigRatio());
            resourcePool.setEnableCapacityCheck(poolRule.getEnableCapacityCheck());

            // The copy is shallow, so its items are the same objects as in poolConfiguration and
            // setting value rewrites the shared cluster item. It is serialized at once, so each
            // pool stores its own single cluster name, while the loop keeps iterating the values
            // array fetched before.
            JSONArray launchConfiguration = new JSONArray();
            launchConfiguration.addAll(poolConfiguration);
            JSONObject selectedClusterItem = pluginService.getLaunchConfigurationItem(launchConfiguration, "cluster");
            selectedClusterItem.put("value", clusterName);
            selectedClusterItem.remove("autoSelectAll");
            resourcePool.setLaunchConfiguration(launchConfiguration.toJSONString());
            // If the pool service rejects a pool's items, the whole batch stops: pools saved for
            // earlier clusters stay, and later clusters are not created on this run.
            if (!resourcePoolService.updateCheckAllItemsForPool(resourcePool)) {
                LogUtil.info("batch create resource pool error: new optionList from VCenter is null or the intersection of optionList and resource-pool's oldValues is null");
                return;
            }
            //为一个规则创建多个资源池，每个资源池id不一样
            resourcePoolService.saveAutoResourcePool(resourcePool);
            // Tags and workspace permissions come from the rule's JSON text; with no permissions,
            // the pool is given an empty permission list.
            if (poolRule.getTagIdArray() != null) {
                resourcePoolTagService.saveTagMapping(resourcePool.getId(), JSONArray.parseArray(poolRule.getTagIdArray(), String.class));
            }
            LogUtil.info("start impower workSpace");
            String workSpaces = poolRule.getPermissions();
            if (workSpaces != null) {
                List<TreeNode> permissions = JSONObject.parseArray(workSpaces, TreeNode.class);
                resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), permissions);
            } else {
                resourcePoolService.saveResourcePoolPermissions(resourcePool.getId(), Collections.emptyList());
            }
            LogUtil.info("end impower workSpace");
        }
        LogUtil.info("end batch create resource pool");

    }

    private List<VmAutoResourcePoolRule> getAllCreatePoolRuleWithStatus() {
        VmAutoResourcePoolRuleExample example = new VmAutoResourcePoolRuleExample();
        // Only rules whose status is true, i.e. enabled ones, take part in discovery.
        example.createCriteria().andStatusEqualTo(true);
        return vmAutoResourcePoolRuleMapper.selectByExample(example);
    }

    //自动发现集群并创建资源池，对所有开启状态的创建规则进行操作
    public void autoFindClusterAndCreateResourcePool() {
        List<VmAutoResourcePoolRule> rules = getAllCreatePoolRuleWithStatus();

        LogUtil.info("start auto find cluster and create resource pool");
        // Each rule is re-read by id and handled on its own; an exception is logged with the
        // account and data center, and the loop moves on to the next rule.
        for (VmAutoResourcePoolRule rule : rules) {
            try {
                String id = rule.getId();
                VmAutoResourcePoolRule poolRule = getVmAutoCreateResourcePoolRuleByPrimaryKey(id);
                JSONArray poolConfiguration = JSONArray.parseArray(poolRule.getLaunchConfiguration());
                LogUtil.info("start find new cluster and create new resource pool belong to accountId: "+rule.getAccountId() +" regionId: "+rule.getDataCenter());
                autoFindClutersAndCreateResourcePool(poolRule, poolConfiguration);
                LogUtil.info("end find new cluster and create new resource pool belong to accountId: "+rule.getAccountId() +" regionId: "+rule.getDataCenter());
            } catch (Exception e) {
                LogUtil.error("error find new cluster and create new resource pool belong to accountId: "+rule.getAccountId() +" regionId: "+rule.getDataCenter() + " cause: " + e.getMessage());

            }
        }
        LogUtil.info("end auto find cluster and create resource pool");

    }

    public List<String> getDataCenters(String accountId) {
        // Delegates to the mapper's data-center query for the given account.
        return vmAutoResourcePoolRuleMapper.selectDataCenter(accountId);
    }
}
