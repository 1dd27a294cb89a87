/*
 * Caches the results of selected vSphere plugin calls in Redis and refreshes them in the
 * background when they are read an hour or more after being stored. cacheVsphere builds a cache
 * key from the method name, account and request. An executeMethod variant then serves the cached
 * value, or on a miss calls the plugin synchronously through executePluginMethod and stores the
 * result. Each entry is kept beside a timestamp entry, both with a 10080-minute (seven-day)
 * lifetime. Stale entries are still returned while a task on vsphereCacheThreadPool reloads them.
 * Methods other than the four cached ones go straight to the plugin.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.redis.map.RedisMessageMap;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.dto.vsphere.VsphereBaseRequest;
import com.bralelor.vm.utils.MD5Util;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class VsphereRedisCacheService {

    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private AccountService accountService;
    @Resource
    private PluginService pluginService;
    @Resource
    private CommonThreadPool vsphereCacheThreadPool;
    @Resource
    private RedisMessageMap redisMessageMap;

    /**
     * Prefix of every cache key; TIME is appended to a value key to form its timestamp key.
     */
    private static final String VSPHERE_FLAG = "vsphere";
    private static final String TIME = "time";


    /**
     * 返回值为List集合时调用
     */
    private <T> Object executeMethod(Class<T> clazz, String keyName, String accountId, String reflectionMethod, Object[] methodparams) throws Exception {
        // The key is the prefix plus the MD5 of keyName, for example keyName "getRegions" plus the
        // account id. The timestamp is stored under the same key with "time" added.
        String key = (VSPHERE_FLAG + MD5Util.MD5(keyName));
        String keyTime = key + TIME;
        Object value = redisMessageMap.get(key);
        Object time = redisMessageMap.get(keyTime);
        if (value == null) {
            // redis为空,执行方法,将值放入redis
            Object cache = executePluginMethod(accountId, reflectionMethod, methodparams);
            // The plugin result is passed through JSON into a List of clazz, so the cached value
            // has that element type.
            List<T> result = JSONObject.parseArray(JSON.toJSONString(cache), clazz);
            redisMessageMap.put(key, result, 10080L, TimeUnit.MINUTES);
            redisMessageMap.put(keyTime, System.currentTimeMillis(), 10080L, TimeUnit.MINUTES);
        } else {
            //如果redis中存在则判断是否需要刷新后台值
            long now = System.currentTimeMillis();
            // An entry is stale when it has no timestamp or one at least 3600000 ms (one hour)
            // old; a value stored at t is refreshed by the first read at or after t + 3600000.
            if(time == null || (now - (Long)time) >= 3600000L) {
                //创建获取
                FutureTask future = new FutureTask<>(() -> {
                    Object newCache = executePluginMethod(accountId, reflectionMethod, methodparams);
                    List<T> newResult = JSONObject.parseArray(JSON.toJSONString(newCache), clazz);
                    redisMessageMap.put(key, newResult, 10080L, TimeUnit.MINUTES);
                    redisMessageMap.put(keyTime, System.currentTimeMillis(), 10080L, TimeUnit.MINUTES);
                    return newResult;
                });
                // The caller does not wait for this task and gets the old value below; the
                // refreshed value is seen only by later reads.
                vsphereCacheThreadPool.addTask(future);
            }else {
                return value;
            }
        }
        // On a miss, value is null, so the freshly stored entry is read back from Redis and the
        // caller gets the stored form rather than the plugin's own object.
        return value != null ? value : redisMessageMap.get(key);
    }

    /**
     * 返回值为对象时调用
     */
    private Object executeMethod(String keyName, String accountId, String reflectionMethod, Object[] methodparams) throws Exception{
        // Same flow as the list variant, but the plugin result is cached as returned, without JSON
        // conversion.
        String key = (VSPHERE_FLAG + MD5Util.MD5(keyName));
        String keyTime = key + TIME;
        Object value = redisMessageMap.get(key);
        Object time = redisMessageMap.get(keyTime);
        if (value == null) {
            // redis为空,执行方法,将值放入redis
            Object cache = executePluginMethod(accountId, reflectionMethod, methodparams);
            redisMessageMap.put(key, cache, 10080L, TimeUnit.MINUTES);
            redisMessageMap.put(keyTime, System.currentTimeMillis(), 10080L, TimeUnit.MINUTES);
        } else {
            //如果redis中存在则判断是否需要刷新后台值
            long now = System.currentTimeMillis();
            if(time == null || (now - (Long)time) >= 3600000L) {
                //创建获取
                FutureTask future = new FutureTask<>(() -> {
                    Object newCache = executePluginMethod(accountId, reflectionMethod, methodparams);
                    redisMessageMap.put(key, newCache, 10080L, TimeUnit.MINUTES);
                    redisMessageMap.put(keyTime, System.currentTimeMillis(), 10080L, TimeUnit.MINUTES);
                    return newCache;
                });
                vsphereCacheThreadPool.addTask(future);
            }else {
                return value;
            }
        }
        return value != null ? value : redisMessageMap.get(key);
    }

    /**
     * 多接口调用返回结果
     */
    private Object executeMethod(String keyName, String accountId, String reflectionMethod, Object[] methodparams, Boolean isList) throws Exception{
        // Same flow again, with storage handed to saveRedis so that isList decides whether the
        // result is kept as a JSON array or a JSON object.
        String key = (VSPHERE_FLAG + MD5Util.MD5(keyName));
        String keyTime = key + TIME;
        Object value = redisMessageMap.get(key);
        Object time = redisMessageMap.get(keyTime);
        if (value == null) {
            // redis为空,执行方法,将值放入redis
            Object cache = executePluginMethod(accountId, reflectionMethod, methodparams);
            saveRedis(cache, key, keyTime, isList);
        } else {
            //如果redis中存在则判断是否需要刷新后台值
            long now = System.currentTimeMillis();
            if(time == null || (now - (Long)time) >= 3600000L) {
                //创建获取
                FutureTask future = new FutureTask<>(() -> {
                    Object newCache = executePluginMethod(accountId, reflectionMethod, methodparams);
                    return saveRedis(newCache, key, keyTime, isList);
                });
                vsphereCacheThreadPool.addTask(future);
            }else {
                return value;
            }
        }
        return value != null ? value : redisMessageMap.get(key);
    }

    /**
     * 保存缓存
     */
    private Object saveRedis(Object cache, String key, String keyTime, Boolean isList) {
        // The result is stored as a fastjson JSONArray or JSONObject, so readers of the cache get
        // those types back, while the caller here receives the original object.
        if (isList) {
            JSONArray array = JSONArray.parseArray(JSON.toJSONString(cache));
            redisMessageMap.put(key, array, 10080L, TimeUnit.MINUTES);
        }else {
            JSONObject obj = JSONObject.parseObject(JSON.toJSONString(cache));
            redisMessageMap.put(key, obj, 10080L, TimeUnit.MINUTES);
        }
        redisMessageMap.put(keyTime, System.currentTimeMillis(), 10080L, TimeUnit.MINUTES);
        return cache;
    }

    /**
     * 反射调用插件方法
     */
    private Object executePluginMethod(String accountId, String reflectionMethod, Object[] methodparams) throws Exception {
        // The account is looked up on every call to find, by plugin name, which plugin serves it.
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        return pluginService.executePluginMethod(cp, reflectionMethod, methodparams);
    }

    /**
     * 缓存vsphere插件
     *
     * @param accountId        云账号ID
     * @param reflectionMethod 方法名
     * @param methodparams     请求参数
     */
    public Object cacheVsphere(String accountId, String keyParam, String reflectionMethod, Object[] methodparams) throws Exception {
        // The account is needed only by the uncached default branch.
        CloudAccount cloudAccount = accountService.selectAccountById(accountId);
        switch (reflectionMethod) {
            case "getRegions" : {
                // Region lists are cached per account only; methodparams is not part of the key,
                // so calls with different parameters share one entry.
                String regionKeyName = reflectionMethod + accountId;
                return executeMethod(regionKeyName, accountId, reflectionMethod, methodparams, true);
            }
            case "getClusters" : {
                // The first parameter must be a JSON string readable as VsphereBaseRequest; its
                // region id is added to the key so that each region is cached separately.
                String clsuterPara = (String)methodparams[0];
                VsphereBaseRequest clusteRequest = JSONObject.parseObject(clsuterPara, VsphereBaseRequest.class);
                String clusterKeyName = reflectionMethod + accountId + clusteRequest.getRegionId();
                return executeMethod(clusterKeyName, accountId, reflectionMethod, methodparams, true);
            }
            case "getFolders" : {
                String folderPara = (String)methodparams[0];
                VsphereBaseRequest folderRequest = JSONObject.parseObject(folderPara, VsphereBaseRequest.class);
                String folderKeyName = reflectionMethod + accountId + folderRequest.getRegionId();
                return executeMethod(folderKeyName, accountId, reflectionMethod, methodparams, true);
            }
            case "getCapacity" : {
                // The capacity key uses the caller's keyParam instead of parsing the request, and
                // the result is cached as a single object.
                String capacityName = reflectionMethod + accountId + keyParam;
                return executeMethod(capacityName, accountId, reflectionMethod, methodparams, false);
            }
            default: {
                // Any other method name bypasses the cache and calls the plugin every time.
                ICloudProvider cp = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
                return pluginService.executePluginMethod(cp, reflectionMethod, methodparams);
            }
        }
    }

}
