/*
 * Manages the rules for creating resource pools automatically, under "autoFindResourcePoolRule".
 * Save and update both send a raw JSON body to one shared method, which normalizes the launch
 * configuration, builds a VmAutoResourcePoolRule and then inserts or updates it. The other
 * endpoints list, delete, toggle or run rules, and list data centers, through
 * VmAutoCreateResourcePoolRuleService. PluginService is used only to find items in the launch
 * configuration by name. Errors in the shared method and in the single-rule run are logged, then
 * rethrown through F2CException.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRule;
import com.bralelor.vm.service.PluginService;
import com.bralelor.vm.service.VmAutoCreateResourcePoolRuleService;

import io.swagger.annotations.Api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
@RequestMapping("autoFindResourcePoolRule")
@Api(tags = "资源池自动创建规则管理")
public class AutoResourcePoolRuleController {

    @Resource
    private VmAutoCreateResourcePoolRuleService createResourcePoolRuleService;

    @Resource
    private PluginService pluginService;

    @PostMapping("/list/{goPage}/{pageSize}")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ")
    public Object listResourcePoolRule(@PathVariable int goPage, @PathVariable int pageSize, @RequestBody VmAutoResourcePoolRule resourcePoolRule) {
        return createResourcePoolRuleService.getAutoCreateResourcePoolRulesByPage(resourcePoolRule, goPage, pageSize);
    }

    /**
     * The method argument decides two things: whether createTime is the current time or comes from
     * the body, and whether the rule is inserted or updated. If addType is anything other than
     * "cluster", the body is parsed and normalized but nothing is stored.
     */
    private void saveResourcePoolRuleCommonMethod(String sfProductStr, String method) {
        try {
            JSONObject json = JSON.parseObject(sfProductStr);
            JSONArray workSpaces = json.getJSONArray("permissions");
            // If the body has no launchConfiguration, this is null and the loop below throws. The
            // outer catch logs the error and rethrows it.
            JSONArray originLaunchConfiguration = json.getJSONArray("launchConfiguration");

            // 多选框若带有 autoSelectAll 配置，统一置为 true
            for (Object it : originLaunchConfiguration) {
                // This cast requires every array element to be a JSON object. A null element is
                // skipped by the check below.
                JSONObject item = (JSONObject) it;
                if (item != null && item.containsKey("inputType")) {
                    // Only items that already carry a non-null autoSelectAll are changed. An item
                    // without the key stays without it.
                    if ("multiSelect".equals(item.getString("inputType")) && null != item.get("autoSelectAll")) {
                        item.put("autoSelectAll", true);
                    }
                }
            }

            // 目前仅限集群
            if ("cluster".equals(json.getString("addType"))) {
                // 位置固定为 host
                JSONObject locationItem = pluginService.getLaunchConfigurationItem(originLaunchConfiguration, "location");
                // The location item is changed in place inside the array, so the forced "host"
                // value is part of the snapshot taken next.
                locationItem.put("value", "host");
                // The snapshot is taken after both the multiSelect and the location edits. It is
                // what gets stored, so edits placed after this line would not be saved.
                String originConfigurationStr = originLaunchConfiguration.toString();

                JSONObject clusterItem = pluginService.getLaunchConfigurationItem(originLaunchConfiguration, "cluster");
                // A missing cluster item throws here. The outer catch then logs it and rethrows
                // it.
                if (clusterItem == null) {
                    F2CException.throwException("Cluster Cannot Be Null !");
                }

                JSONObject dataCenterObj = pluginService.getLaunchConfigurationItem(originLaunchConfiguration, "regionId");

                VmAutoResourcePoolRule resourcePoolRule = new VmAutoResourcePoolRule();
                // A blank or missing id means a new rule with a random UUID. An update has to send
                // the existing id, or it would target a new key.
                String id = StringUtils.isNotBlank(json.getString("id")) ? json.getString("id") : UUID.randomUUID().toString();
                resourcePoolRule.setId(id);
                resourcePoolRule.setAccountId(json.getString("accountId"));
                resourcePoolRule.setAddType(json.getString("addType"));
                resourcePoolRule.setDataCenter(dataCenterObj.getString("value"));

                // An absent tags value is stored as an empty string rather than null.
                String tags = "";
                if (json.get("tags") != null) {
                    tags = json.getString("tags");
                }
                resourcePoolRule.setTagIdArray(tags);
                resourcePoolRule.setPermissions(JSON.toJSONString(workSpaces));
                resourcePoolRule.setStatus(true);

                String cpuMaxUsedPercentage = json.getString("cpuMaxUsedPercentage");
                String memMaxUsedPercentage = json.getString("memMaxUsedPercentage");
                String storageMaxUsedPercentage = json.getString("storageMaxUsedPercentage");
                String cpuConfigRatio = json.getString("cpuConfigRatio");
                String memConfigRatio = json.getString("memConfigRatio");
                String storageConfigRatio = json.getString("storageConfigRatio");
                // getBooleanValue gives false when the key is absent, so capacity checks stay off
                // unless the body enables them.
                boolean enableCapacityCheck = json.getBooleanValue("enableCapacityCheck");
                // Each threshold falls back to the matching ResourcePoolController constant when
                // blank. For example, "80" gives 80 and "" gives the default. Non-numeric text
                // makes Integer.valueOf throw, which ends in the outer catch.
                resourcePoolRule.setCpuMaxUsedPercentage(StringUtils.isNotBlank(cpuMaxUsedPercentage) ? Integer.valueOf(cpuMaxUsedPercentage) : ResourcePoolController.CPU_MAX_USE_PERCENTAGE);
                resourcePoolRule.setMemMaxUsedPercentage(StringUtils.isNotBlank(memMaxUsedPercentage) ? Integer.valueOf(memMaxUsedPercentage) : ResourcePoolController.MEM_MAX_USE_PERCENTAGE);
                resourcePoolRule.setStorageMaxUsedPercentage(StringUtils.isNotBlank(storageMaxUsedPercentage) ? Integer.valueOf(storageMaxUsedPercentage) : ResourcePoolController.STORAGE_MAX_USE_PERCENTAGE);
                resourcePoolRule.setCpuConfigRatio(StringUtils.isNotBlank(cpuConfigRatio) ? Integer.valueOf(cpuConfigRatio) : ResourcePoolController.CPU_CONFIG_RATIO);
                resourcePoolRule.setMemConfigRatio(StringUtils.isNotBlank(memConfigRatio) ? Integer.valueOf(memConfigRatio) : ResourcePoolController.MEM_CONFIG_RATIO);
                resourcePoolRule.setStorageConfigRatio(StringUtils.isNotBlank(storageConfigRatio) ? Integer.valueOf(storageConfigRatio) : ResourcePoolController.STORAGE_CONFIG_RATIO);
                resourcePoolRule.setEnableCapacityCheck(enableCapacityCheck);
                // An update must send a numeric createTime, since Long.valueOf on a missing value
                // throws.
                if (method == "save") {
                    resourcePoolRule.setCreateTime(System.currentTimeMillis());
                } else {
                    resourcePoolRule.setCreateTime(Long.valueOf(json.getString("createTime")));
                }
                // The stored configuration is the snapshot string parsed again and serialized
                // again.
                JSONArray launchConfiguration = JSONArray.parseArray(originConfigurationStr);
                resourcePoolRule.setLaunchConfiguration(launchConfiguration.toString());
                if (method == "save") {
                    createResourcePoolRuleService.saveNewAutoCreateResourcePoolRule(resourcePoolRule);
                } else {
                    createResourcePoolRuleService.updateAutoCreateResourcePoolRule(resourcePoolRule);
                }
            }
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
            F2CException.throwException(e);
        }
    }

    @PostMapping("/save")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+ADD")
    public void saveResourcePoolRule(@RequestBody String sfProductsStr) {
        saveResourcePoolRuleCommonMethod(sfProductsStr, "save");
    }

    @GetMapping("/workspace/tree/{id}")
    public List<TreeNode> getProductGroupWorkspaceTree(@PathVariable String id) {
        // This endpoint declares no permission annotation.
        return createResourcePoolRuleService.getResourcePoolWorkspaceTree(id);
    }

    @PostMapping("/update")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+EDIT")
    public void updateResourcePoolRule(@RequestBody String sfProductsStr) {
        saveResourcePoolRuleCommonMethod(sfProductsStr, "update");
    }


    @GetMapping("/delete/{id}")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+DELETE")
    public void stopAutoCreateResourcePool(@PathVariable String id) {
        createResourcePoolRuleService.deleteAutoCreateResourcePoolRule(id);
    }

    @GetMapping("/changeStatus/{id}")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+EDIT")
    public void changeAutoCreateStatus(@PathVariable String id) {
        createResourcePoolRuleService.stopOrOpenAutoCreateResourcePool(id);
    }


    @GetMapping("/execute/findClusters")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+EXECUTE")
    public void executeFindCluster() {
        // This is called with no rule argument, while the variant below loads a single rule and
        // its configuration first.
        createResourcePoolRuleService.autoFindClusterAndCreateResourcePool();
    }

    @GetMapping("/execute/findClusters/{id}")
    @RequiresPermissions("RESOURCE_POOL_RULE:READ+EXECUTE")
    public void executeFindClusters(@PathVariable String id) {
        try {
            // An unknown id gives no rule, and the calls that follow then throw. The catch logs
            // that error and rethrows it like the others.
            VmAutoResourcePoolRule poolRule = createResourcePoolRuleService.getVmAutoCreateResourcePoolRuleByPrimaryKey(id);
            // The rule's stored launchConfiguration string is parsed back into an array for the
            // service.
            JSONArray poolConfiguration = JSONArray.parseArray(poolRule.getLaunchConfiguration());
            createResourcePoolRuleService.autoFindClutersAndCreateResourcePool(poolRule, poolConfiguration);
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
            F2CException.throwException(e);
        }
    }

    @GetMapping("/dataCenter/listall")
    public Object getAllDataCenter() {

       // A null account id is passed here. Each returned data-center string is wrapped as a
       // one-entry map under "id".
       List<Map<String,String>> list=   createResourcePoolRuleService.getDataCenters(null).stream().map(x->{
           Map<String, String> map = new HashMap<String, String>(){{
              put("id",x);
           }};
           return map;
       }).collect(Collectors.toList());

        return list;
    }

    @GetMapping("/dataCenter/list/{id}")
    public Object getDataCenterByAccountId(@PathVariable String id) {
        // The path variable is always bound for this route, so the Optional is never empty here.
        Optional<String> op = Optional.ofNullable(id);
        List<Map<String,String>> list=   createResourcePoolRuleService.getDataCenters(op.get()).stream().map(x->{
            Map<String, String> map = new HashMap<String, String>(){{
                put("id",x);
            }};
            return map;
        }).collect(Collectors.toList());

        return list;
    }


}
