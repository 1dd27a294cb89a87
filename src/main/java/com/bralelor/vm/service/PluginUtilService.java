/*
 * Calls a cloud account's plugin with the account credential packed into a JSON string argument.
 * Each method looks up the account by id and throws RuntimeException when the account is absent.
 * Custom methods go through PluginService, which reflectively calls the provider's
 * invokeCustomMethod on the provider found by the account's plugin name. Option lists go through
 * DbPluginService by account id.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.sdk.ICloudProvider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PluginUtilService {
    @Resource
    private CloudAccountService cloudAccountService;
    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private PluginService pluginService;
    @Resource
    private DbPluginService dbPluginService;

    /**
     * Calls the provider's invokeCustomMethod with two arguments: the target method name, and an
     * array holding the JSON text {"credential": ...} followed by params in order. E.g. params
     * ("a","b") give [method, [credentialJson, "a", "b"]].
     */
    public Object invokeCustomMethod(String accountId, String method, String... params) throws Exception {
        CloudAccount cloudAccount = cloudAccountService.selectAccountById(accountId);
        if (cloudAccount == null) {
            throw new RuntimeException("无法找到云账号, id:" + accountId);
        }
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        Object[] methodparams = new Object[2];
        try {
            JSONObject object = new JSONObject();
            object.put("credential", new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            methodparams[0] = method;
            Object[] methodParams1 = new Object[1 + params.length];
            methodParams1[0] = object.toJSONString();
            for (int i = 0; i < params.length; i++) {
                methodParams1[1 + i] = params[i];
            }
            methodparams[1] = methodParams1;
        } catch (Exception e) {
            throw e;
        }
        Object result = pluginService
                .executePluginMethod(cp, "invokeCustomMethod", methodparams);
        return result;
    }

    /**
     * Merges params and the credential into one JSON string, which is the array's only element.
     * The credential is put after putAll, so a "credential" key in params is replaced by the
     * account's.
     */
    public Object invokeCustomMethod(String accountId, String method, JSONObject params) throws Exception {
        CloudAccount cloudAccount = cloudAccountService.selectAccountById(accountId);
        if (cloudAccount == null) {
            throw new RuntimeException("无法找到云账号, id:" + accountId);
        }
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        Object[] methodparams = new Object[2];
        try {
            JSONObject object = new JSONObject();
            object.putAll(params);
            object.put("credential", new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            methodparams[0] = method;
            Object[] methodParams1 = new Object[1];
            methodParams1[0] = object.toJSONString();
            methodparams[1] = methodParams1;
        } catch (Exception e) {
            throw e;
        }
        Object result = pluginService
                .executePluginMethod(cp, "invokeCustomMethod", methodparams);
        return result;
    }

    public String getComboBoxOptionList(String reflectionMethod, long credentialId, JSONObject launchConfigurationObjectJsonArray) {
        // Converts the numeric account id to its decimal string and delegates.
        return getComboBoxOptionList(reflectionMethod, String.valueOf(credentialId), launchConfigurationObjectJsonArray);
    }

    /**
     * Sends reflectionMethod one JSON string that merges the credential with the launch
     * configuration values. Here putAll runs after the credential is set, so a "credential" key in
     * launchConfigurationObject takes precedence. The result is returned as JSON text; a null
     * result and any exception both return null.
     */
    public String getComboBoxOptionList(String reflectionMethod, String accountId, JSONObject launchConfigurationObject) {
        CloudAccount cloudAccount = cloudAccountService.selectAccountById(accountId);
        if (cloudAccount == null) {
            throw new RuntimeException("无法找到云账号, id:" + accountId);
        }
        Object[] methodparams = new Object[1];
        try {
            JSONObject object = new JSONObject();
            object.put("credential", new String(cloudAccount.getCredential().getBytes(Charset.forName("UTF-8")), StandardCharsets.UTF_8));
            object.putAll(launchConfigurationObject);
            methodparams[0] = object.toString();
        } catch (Exception e) {
            return null;
        }
        try {
            Object result = dbPluginService.executePluginMethod(accountId, reflectionMethod, methodparams);
            if (result == null) return null;
            return JSONObject.toJSONString(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取主机可选网络
     */
    public Object getClusterNetworksByVmName(String vmName, String accountId) throws Exception {
        // Passes the VM name under the "location" key to the plugin's custom method
        // getNetworksByVmName.
        JSONObject params = new JSONObject();
        params.put("location", vmName);
        return this.invokeCustomMethod(accountId, "getNetworksByVmName", params);
    }
}
