/*
 * Serves read-only cloud-account queries under "account" through AccountService. Every account
 * query builds a parameter map that limits pluginType to infrastructure, and the path can add a
 * pluginName filter. Account reads need CLOUD_SERVER:READ. The platform list reduces the accounts
 * to one entry per plugin description.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.vm.service.AccountService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("account")
public class AccountController {
    @Resource
    private AccountService accountService;

    /**
     * Unlike the other endpoints here, this one declares no permission annotation.
     */
    @GetMapping(value = "plugin/list")
    public List<Map<String, String>> listAllPlugins() {
        return accountService.listAllInfrastructurePlugins();
    }

    @GetMapping("list/all")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<CloudAccountDTO> getAllAccount() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("pluginType", PluginConstants.Type.infrastructure.name());
        return accountService.getAccountList(param);
    }

    @GetMapping("list/all/{pluginName}")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<CloudAccountDTO> getAllVmWareAccount(@PathVariable String pluginName) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("pluginType", PluginConstants.Type.infrastructure.name());
        // This adds the plugin name from the path to the infrastructure filter, so only that
        // plugin's accounts come back.
        param.put("pluginName", pluginName);
        return accountService.getAccountList(param);
    }

    @GetMapping("list/platform/all")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<Map<String, String>> getAllPlatform() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("pluginType", PluginConstants.Type.infrastructure.name());
        List<CloudAccountDTO> accountList = accountService.getAccountList(param);
        if (!CollectionUtils.isEmpty(accountList)) {
            // Accounts are grouped by pluginDesc, and each group becomes one map whose id and icon
            // come from the group's first account. For example, two accounts described "A" and one
            // described "B" give two maps. groupingBy uses a HashMap, so the output order is not
            // fixed.
            return accountList.stream().collect(Collectors.groupingBy(CloudAccountDTO::getPluginDesc))
                    .entrySet().stream().map(entry -> {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", entry.getValue().get(0).getPluginName());
                        map.put("name", entry.getKey());
                        map.put("icon", entry.getValue().get(0).getIcon());
                        return map;
                    }).collect(Collectors.toList());
        }
        // A null or empty account list falls through to this fresh empty list.
        return new ArrayList<>();

    }
}
