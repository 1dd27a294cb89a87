/*
 * Invokes cloud provider plugin methods by reflection and edits the launch configuration JSON
 * passed to them. executePluginMethod logs the arguments with credential and password fields
 * masked, sets the thread's context class loader to the plugin jar loader for the call, and
 * unwraps exceptions thrown inside the plugin; the other two invokers only fix the result type.
 * The remaining helpers parse a launch configuration, a JSON array of objects keyed by "name" with
 * a "value" and optionally "inputType", "optionList" or a "$children" map, and read, set or
 * flatten its entries. The setters change the parsed array in place and return it or its text.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.PluginException;
import com.bralelor.vm.common.constants.PluginConstants;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PluginService {

    /**
     * Supplies the plugin jar class loader, which is set as the context class loader while a
     * plugin method runs.
     */
    @Resource
    private CloudProviderManager cloudProviderManager;
    /**
     * Obtained by the fixed name "pluginLogger" rather than by class, so plugin call traces follow
     * that logger's configuration.
     */
    private Logger logger = LoggerFactory.getLogger("pluginLogger");

    /**
     * Replaces credential and password values in debug logs only; the arguments passed to the
     * plugin are left unchanged.
     */
    private static final String SECRET_CONTENT = "*** secret content ***";

    /**
     * 通过反射执行插件方法
     *
     * @param cloudProvider 云平台实例
     * @param method        方法名
     * @param resultType    返回类型
     * @param params        参数列表
     * @return 方法返回值
     * @throws Exception 异常
     */
    <T> T executePluginMethod(ICloudProvider cloudProvider, String method, Class<T> resultType, Object... params) throws Exception {
        // A random id links the parameter, result and error log lines of one call.
        String requestId = UUID.randomUUID().toString();
        try {
            // Builds a copy of the arguments used only for logging.
            Object[] logContent = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof String) {
                    // 不要打印凭证
                    try {
                        // A string that parses as a JSON object is logged with its sensitive
                        // top-level keys masked. Any other string throws here and is logged as it
                        // is.
                        JSONObject jsonObject = JSONObject.parseObject((String) params[i]);
                        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                            // Matches "credential" in any case, e.g.
                            // {"credential":"...","region":"r1"} is logged as {"credential":"***
                            // secret content ***","region":"r1"}.
                            if (StringUtils.equalsIgnoreCase(entry.getKey(), "credential")) {
                                jsonObject.put(entry.getKey(), SECRET_CONTENT);
                            }
                            // Any key that contains "password" or "passwd" after lower-casing is
                            // also masked, so both "rootPassword" and "PASSWD" match.
                            if (StringUtils.containsAny(entry.getKey().toLowerCase(), new CharSequence[]{"password".toLowerCase(), "passwd".toLowerCase()})) {
                                jsonObject.put(entry.getKey(), SECRET_CONTENT);
                            }
                        }
                        logContent[i] = jsonObject.toJSONString();
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                logContent[i] = params[i];
            }
            logger.debug("RequestId: {}, Method: {}, Parameters: {}", requestId, method, JSONObject.toJSONString(logContent));
            // Saves the caller's loader so the finally block can restore it even when the plugin
            // throws. Without that, the thread would keep the plugin loader after the call.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(cloudProviderManager.getJarFileClassLoader());
            Object result;
            try {
                // MethodUtils picks a public method with this name whose parameter types accept
                // the runtime types of params. If none matches, it throws NoSuchMethodException,
                // which the last catch logs and rethrows.
                result = MethodUtils.invokeMethod(cloudProvider, method, params);
            } finally {
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }

            logger.debug("RequestId: {}, Result: {}", requestId, JSONObject.toJSONString(result));

            // Throws ClassCastException if the result is not a resultType. A null result is
            // returned as null.
            return resultType.cast(result);
        } catch (InvocationTargetException e) {
            // Unwraps the plugin's own exception so callers receive it instead of the reflection
            // wrapper.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof PluginException) {
                logger.error("RequestId: {}, Method: {}", requestId, method, targetException);
                throw ((PluginException) targetException);
            } else {
                logger.error(String.format("Error Invoke method: %s", method), e);
                if (targetException instanceof Exception) {
                    // Other exceptions are unwrapped as well. The InvocationTargetException itself
                    // is rethrown only when the target is an Error or another non-Exception
                    // Throwable.
                    throw (Exception) targetException;
                }
                throw e;
            }
        } catch (Exception e) {
            // Catches failures outside the plugin body, such as the method lookup or the result
            // cast. Exceptions rethrown by the catch above do not pass through here.
            logger.error("RequestId: {}, Method: {}", requestId, method, e);
            throw e;
        }
    }

    /**
     * 通过反射执行插件方法
     *
     * @param cloudProvider 云平台实例
     * @param method        方法名
     * @param params        参数列表
     * @return 方法返回值
     * @throws Exception 异常
     */
    public Object executePluginMethod(ICloudProvider cloudProvider, String method, Object... params) throws Exception {
        // Object.class makes the cast a no-op, so the plugin result is returned as it is.
        return executePluginMethod(cloudProvider, method, Object.class, params);
    }

    <T> List<T> executePluginMethodResultList(ICloudProvider cloudProvider, String method, Object... params) throws Exception {
        // Unchecked cast: a result that is not a List fails here, but the element types are not
        // checked.
        return (List<T>) executePluginMethod(cloudProvider, method, Object.class, params);
    }

    /**
     * Removes the sfLoginPassword entry when changePasswordPolicy's value equals
     * PasswordPolicy.dontChange. Only the first changePasswordPolicy entry is consulted, and only
     * the first sfLoginPassword entry is removed. If the input is not a JSON array of objects, the
     * error is logged and the input string is returned unchanged.
     */
    String doSomethingBeforeSaveProduct(String jsonString) {
        try {
            JSONArray jsonArray = JSONObject.parseArray(jsonString);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (StringUtils.equals(jsonObject.getString("name"), "changePasswordPolicy")) {
                    if (StringUtils.equals(jsonObject.getString("value"), PluginConstants.PasswordPolicy.dontChange.toString())) {
                        for (int j = 0; j < jsonArray.size(); j++) {
                            if (StringUtils.equals(jsonArray.getJSONObject(j).getString("name"), "sfLoginPassword")) {
                                // The break right after remove keeps the index loop from walking
                                // over shifted positions.
                                jsonArray.remove(j);
                                break;
                            }
                        }
                    }
                    // Stops after the first changePasswordPolicy entry, whether or not its value
                    // matched.
                    break;
                }
            }
            return jsonArray.toJSONString();
        } catch (Exception e) {
            logger.error("Failed to doSomethingBeforeSaveProduct, jsonString: {}", jsonString, e);
            return jsonString;
        }
    }

    <T> T getValueByNameFromLaunchConfiguration(String launchConfiguration, String name, Class<T> clazz) {
        // Returns the value of the first entry with this name, converted by fastjson to clazz.
        // Returns null when no entry matches or when the first match has no value.
        JSONArray jsonArray = JSONObject.parseArray(launchConfiguration);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (StringUtils.equals(jsonObject.getString("name"), name)) {
                return jsonObject.getObject("value", clazz);
            }
        }
        return null;
    }

    <T> T getValueByNameFromLaunchConfiguration(String launchConfiguration, Predicate<JSONObject> jsonObjectPredicate,
                                                Function<JSONObject, T> function) {
        JSONArray jsonArray = JSONObject.parseArray(launchConfiguration);
        return getValueByNameFromLaunchConfigurationArr(jsonArray, jsonObjectPredicate, function);
    }

    /**
     * 获取子属性配置
     */
    protected JSONArray getChildrenConfiguration(String launchConfiguration, String parentId, String parentName) {
        // Child configurations sit under the parent entry's "$children" object as one JSON array
        // per parent id. Returns null when the parent entry, its $children or the parentId key is
        // absent.
        JSONArray jsonArray = JSONObject.parseArray(launchConfiguration);
        JSONObject item = getLaunchConfigurationItem(jsonArray, parentName);
        if (item != null) {
            JSONObject children = item.getJSONObject("$children");
            if (children != null) {
                return children.getJSONArray(parentId);
            }
        }
        return null;
    }

    /**
     * 设置子属性配置
     */
    protected void setChildrenConfiguration(JSONArray parentConfig, String parentName, String childId, JSONArray childConfig) {
        // Puts childConfig under childId in the $children of every entry named parentName, because
        // the loop has no break. An entry without a $children object is left as it is; no
        // $children object is created for it.
        int networkIndex = -1;
        JSONObject networkItem = null;
        for (int i = 0; i < parentConfig.size(); i++) {
            JSONObject e = parentConfig.getJSONObject(i);
            if (StringUtils.equals(parentName, e.getString("name"))) {
                networkIndex = i;
                networkItem = e;
                // 设置继承子属性
                JSONObject jsonObject = networkItem.getJSONObject("$children");
                if (jsonObject != null) {
                    jsonObject.put(childId, childConfig);
                }
            }
        }

        if (networkIndex > -1 && networkItem != null) {
            parentConfig.set(networkIndex, networkItem);
        }
    }

    /**
     * 从继承属性中根据 parentId 指定的值获取指定 name 的值
     *
     * @param launchConfiguration   原始配置
     * @param parentName            parentName
     * @param parentId              parentId
     * @param jsonObjectPredicate   jsonObjectPredicate
     * @param function              function
     * @param <T>                   T
     */
    <T> T getChildrenItemValueByNetworkId(String launchConfiguration, String parentName,
                                          String parentId,
                                          Predicate<JSONObject> jsonObjectPredicate,
                                          Function<JSONObject, T> function) {
        // If the parent has a child array for parentId, only that array is searched, and a miss
        // there returns null without falling back to the top level. For example, with $children
        // {"n1":[...]}, a call for n1 searches the children and a call for n2 searches the whole
        // configuration.
        JSONArray jsonArray = JSONObject.parseArray(launchConfiguration);
        JSONObject item = getLaunchConfigurationItem(jsonArray, parentName);
        JSONObject children = item == null ? null : item.getJSONObject("$children");

        if (children != null) {
            JSONArray childrenArray = children.getJSONArray(parentId);
            if (childrenArray != null) {
                return getValueByNameFromLaunchConfigurationArr(childrenArray, jsonObjectPredicate, function);
            }
        }
        return getValueByNameFromLaunchConfigurationArr(jsonArray, jsonObjectPredicate, function);
    }


    <T> T getValueByNameFromLaunchConfigurationArr(JSONArray launchConfigurationArr, Predicate<JSONObject> jsonObjectPredicate,
                                                   Function<JSONObject, T> function) {
        // Stops at the first entry the predicate accepts and returns function applied to it.
        // Returns null for no match or an empty array.
        for (int i = 0; i < launchConfigurationArr.size(); i++) {
            JSONObject jsonObject = launchConfigurationArr.getJSONObject(i);
            if (jsonObjectPredicate.test(jsonObject)) {
                return function.apply(jsonObject);
            }
        }
        return null;
    }

    List<String> getValuesByNameFromLaunchConfiguration(String launchConfiguration, Predicate<JSONObject> jsonObjectPredicate) {
        JSONArray jsonArray = JSONObject.parseArray(launchConfiguration);
        return getValuesByNameFromLaunchConfigurationArr(jsonArray, jsonObjectPredicate);
    }

    List<String> getValuesByNameFromLaunchConfigurationArr(JSONArray launchConfigurationArr, Predicate<JSONObject> jsonObjectPredicate) {
        // Keeps entry order and skips values that are missing, empty or the literal "[]"; e.g.
        // "a", "", "[]", "b" give ["a","b"]. Array values are added as their JSON text.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < launchConfigurationArr.size(); i++) {
            JSONObject jsonObject = launchConfigurationArr.getJSONObject(i);
            if (jsonObjectPredicate.test(jsonObject)) {
                if (jsonObject.containsKey("value") && !StringUtils.isEmpty(jsonObject.getString("value")) && !StringUtils.equals(jsonObject.getString("value"), "[]")) {
                    result.add(jsonObject.getString("value"));
                }
            }
        }
        return result;
    }

    public JSONObject getLaunchConfigurationItem(JSONArray launchConfiguration, String name) {
        // Returns the first entry whose name key equals name, or null. name must be non-null once
        // an entry with a name key is reached.
        for (int i = 0; i < launchConfiguration.size(); i++) {
            JSONObject item = launchConfiguration.getJSONObject(i);
            if (item.containsKey("name") && name.equals(item.getString("name"))) {
                return item;
            }
        }
        return null;
    }

    public String setValueByName4LaunchConfiguration(String launchConfiguration, String name, Object value, boolean override) {
        // Parses the input, updates it through the JSONArray overload and serializes it again, so
        // the formatting of the output may differ from the input.
        return setValueByName4LaunchConfiguration(JSONObject.parseArray(launchConfiguration), name, value, override).toString();
    }

    public JSONArray setValueByName4LaunchConfiguration(JSONArray launchConfiguration, String name, Object value, boolean override) {
        // Updates the first entry with this name. An existing non-blank value is kept unless
        // override is true and the new value is non-null, non-blank and not "[]". A blank value,
        // or "[]" on a multiSelect entry, is always replaced. E.g. with existing "2" and new "4",
        // override false keeps "2" and override true gives "4"; with existing "" the result is "4"
        // either way. If no entry matches, {name, value} is appended.
        boolean found = false;
        for (int i = 0; i < launchConfiguration.size(); i++) {
            JSONObject jsonObject = launchConfiguration.getJSONObject(i);
            if (StringUtils.equals(jsonObject.getString("name"), name)) {
                found = true;
                if ((!override || value == null || StringUtils.isBlank(value.toString()) || StringUtils.equals(value.toString(), "[]")) && !StringUtils.isBlank(jsonObject.getString("value")) && !(StringUtils.equalsIgnoreCase(jsonObject.getString("inputType"), "multiSelect") && StringUtils.equals(jsonObject.getString("value"), "[]"))) {
                    break;
                }
                jsonObject.put("value", value);
                break;
            }
        }
        if (!found) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("value", value);
            launchConfiguration.add(jsonObject);
        }
        return launchConfiguration;
    }

    String setValueByName4LaunchConfiguration(String launchConfiguration, String itemStr, boolean override) {
        return setValueByName4LaunchConfiguration(JSONObject.parseArray(launchConfiguration), itemStr, override).toString();
    }

    JSONArray setValueByName4LaunchConfiguration(JSONArray launchConfiguration, String itemStr, boolean override) {
        // Uses the same keep-or-replace rule for a whole entry given as JSON text. Here the new
        // entry counts as empty when its value is blank, or "[]" with inputType multiSelect. On
        // replacement the old entry is removed and the new one is appended at the end, so the
        // entry order changes and the old entry's other fields, such as optionList, are dropped.
        boolean found = false;
        JSONObject item = JSONObject.parseObject(itemStr);
        for (int i = 0; i < launchConfiguration.size(); i++) {
            JSONObject jsonObject = launchConfiguration.getJSONObject(i);
            if (StringUtils.equals(jsonObject.getString("name"), item.getString("name"))) {
                found = true;
                if ((!override || StringUtils.isBlank(item.getString("value")) || (StringUtils.equalsIgnoreCase(item.getString("inputType"), "multiSelect") && StringUtils.equals(item.getString("value"), "[]"))) && !StringUtils.isBlank(jsonObject.getString("value")) && !(StringUtils.equalsIgnoreCase(jsonObject.getString("inputType"), "multiSelect") && StringUtils.equals(jsonObject.getString("value"), "[]"))) {
                    break;
                }
                launchConfiguration.remove(jsonObject);
                launchConfiguration.add(item);
                break;
            }
        }
        if (!found) launchConfiguration.add(item);
        return launchConfiguration;
    }

    public JSONObject jsonArrToObject(JSONArray launchConfigurationObjectJsonArray) {
        // Flattens the entries into a name-to-value object and skips null values. A later entry
        // with the same name overwrites an earlier one.
        JSONObject object = new JSONObject();
        for (int i = 0; i < launchConfigurationObjectJsonArray.size(); i++) {
            JSONObject jsonObject = launchConfigurationObjectJsonArray.getJSONObject(i);
            final Object value = jsonObject.get("value");
            if (value != null) {
                String name = jsonObject.getString("name");
                object.put(name, value);
                // For the selected cluster, copies the matching option's non-blank vsphereDrs to
                // the top level; e.g. value "c1" with optionList [{name:"c1",vsphereDrs:"d"}]
                // gives {cluster:"c1",vsphereDrs:"d"}. A non-string value never matches an option
                // name.
                if ("cluster".equals(name)) {
                    JSONArray optionList = jsonObject.getJSONArray("optionList");
                    optionList.forEach(obj -> {
                        JSONObject cluster = (JSONObject) obj;
                        String vsphereDrs = cluster.getString("vsphereDrs");
                        if (value.equals(cluster.getString("name"))) {
                            if (StringUtils.isNotBlank(vsphereDrs)) {
                                object.put("vsphereDrs", vsphereDrs);
                            }
                        }
                    });
                }
            }
        }
        return object;
    }

    public JSONObject jsonStrToObject(String origin) {
        JSONArray array = JSONArray.parseArray(origin);
        return jsonArrToObject(array);
    }
}
