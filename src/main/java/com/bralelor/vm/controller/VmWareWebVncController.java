/*
 * Builds the page for a browser console on a virtual machine. It looks up the cloud account, asks
 * that account's plugin for a WebMKS ticket and hands the ticket, host and instance to the vnc
 * view. A proxy URL from configuration is passed along when one is set.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.PluginException;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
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

    /**
     * The SpEL #{null} default leaves this null when vm.vnc.proxy.url is not configured.
     */
    @Value("${vm.vnc.proxy.url:#{null}}")
    private String vncProxyUrl;

    @RequestMapping("/tovnc")
    public ModelAndView toVNC(@RequestParam String instanceId, @RequestParam String host, @RequestParam String accountId) {
        ModelAndView model = new ModelAndView();
        try {
            CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(accountId);
            ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("credential", cloudAccount.getCredential());
            jsonObject.put("resourceId", instanceId);
            // The plugin method is called by name with one argument, a JSON string holding the
            // account credential and the instance as resourceId. The result is cast to String.
            String webmksTicket = (String) cloudProvider.invokeCustomMethod("getWebmksTicket", new Object[]{jsonObject.toString()});
            model.setViewName("vnc");
            model.addObject("hostId", host);
            // A null or blank value leaves the attribute out of the model entirely.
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
