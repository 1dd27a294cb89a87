/*
 * Serves the /tovnc page that opens a browser console to a cloud server. It looks up the server by
 * instance id and account and checks ownership. It then asks the account's provider plugin for a
 * WebMKS ticket and passes the host, instance id, ticket and an optional proxy URL to the "vnc"
 * view.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.PluginException;
import com.bralelor.vm.service.CloudServerService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class VmWareWebVncController {

    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private CloudAccountMapper cloudAccountMapper;
    @Resource
    private CloudServerService cloudServerService;

    /**
     * Resolves to null when the property is absent, and is added to the model only when it is
     * non-blank.
     */
    @Value("${vm.vnc.proxy.url:#{null}}")
    private String vncProxyUrl;

    @RequestMapping("/tovnc")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public ModelAndView toVNC(@RequestParam String instanceId, @RequestParam String host, @RequestParam String accountId) {
        CloudServer cloudServer = cloudServerService.getByInstanceUuid(instanceId, accountId);
        if (cloudServer == null) {
            F2CException.throwException("没有权限执行此操作或资源不存在");
        }
        // Ownership is checked against the server's database id, not against the instance id from
        // the request.
        cloudServerService.checkOwner(cloudServer.getId());
        ModelAndView model = new ModelAndView();
        try {
            CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(accountId);
            // The plugin is chosen by the account's plugin name.
            ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            JSONObject jsonObject = new JSONObject();
            // The custom method takes a single JSON string argument holding the account credential
            // and the instance id as resourceId.
            jsonObject.put("credential", cloudAccount.getCredential());
            jsonObject.put("resourceId", instanceId);
            // The result is cast to String, and a PluginException thrown here skips every model
            // setting below.
            String webmksTicket = (String) cloudProvider.invokeCustomMethod("getWebmksTicket", new Object[]{jsonObject.toString()});
            model.setViewName("vnc");
            model.addObject("hostId", host);
            if (StringUtils.isNotBlank(vncProxyUrl)) {
                model.addObject("vncProxyUrl", vncProxyUrl);
            }
            model.addObject("instanceId", instanceId);
            model.addObject("ticket", webmksTicket);
        } catch (PluginException e) {
            e.printStackTrace();
        }
        return model;
    }


}
