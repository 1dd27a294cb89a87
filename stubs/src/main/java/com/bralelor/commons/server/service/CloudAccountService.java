package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudAccountExample;
import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.PluginMapper;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.utils.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the cloud accounts of table cloud_account, with
 * the type, description and icon of their plugin (table plugin). Not a bean itself: the module's AccountService
 * extends it, and PlatformServicesConfig gives that bean the name cloudAccountService as well.
 */
public class CloudAccountService {
    @Resource
    private CloudAccountMapper cloudAccountMapper;
    @Resource
    private PluginMapper pluginMapper;

    public CloudAccount selectAccountById(String id) {
        return cloudAccountMapper.selectByPrimaryKey(id);
    }

    public List<CloudAccountDTO> selectAccounts(PluginConstants.Type type) {
        Map<String, Object> params = new HashMap<>();
        params.put("pluginType", type);
        return getAccountList(params);
    }

    public List<CloudAccountDTO> selectAccountsByStatus(PluginConstants.Type type, CloudAccountConstants.Status status) {
        Map<String, Object> params = new HashMap<>();
        params.put("pluginType", type);
        params.put("status", status.name());
        return getAccountList(params);
    }

    /**
     * Filters by the keys present: status, pluginName, and pluginType (a PluginConstants.Type or its name). An
     * account whose plugin has no row matches no pluginType.
     */
    public List<CloudAccountDTO> getAccountList(Map<String, Object> params) {
        CloudAccountExample example = new CloudAccountExample();
        CloudAccountExample.Criteria criteria = example.createCriteria();
        if (params.get("status") != null) {
            criteria.andStatusEqualTo(params.get("status").toString());
        }
        if (params.get("pluginName") != null) {
            criteria.andPluginNameEqualTo(params.get("pluginName").toString());
        }
        Object pluginType = params.get("pluginType");
        Map<String, Plugin> plugins = pluginMapper.selectByExample(null).stream()
                .collect(Collectors.toMap(Plugin::getName, Function.identity()));
        List<CloudAccountDTO> accounts = new ArrayList<>();
        for (CloudAccount account : cloudAccountMapper.selectByExample(example)) {
            Plugin plugin = plugins.get(account.getPluginName());
            if (pluginType != null && (plugin == null || !pluginType.toString().equals(plugin.getPluginType()))) {
                continue;
            }
            CloudAccountDTO dto = BeanUtils.copyBean(new CloudAccountDTO(), account);
            if (plugin != null) {
                dto.setPluginDesc(plugin.getDescription());
                dto.setIcon(plugin.getIcon());
            }
            accounts.add(dto);
        }
        return accounts;
    }
}
