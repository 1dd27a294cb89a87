/*
 * Binds one cloud account to the plugin manager and runs a single sync fetch for it. Each run
 * looks up the account's provider plugin and sets the account credential on the request. It then
 * calls the plugin function and gives the account, the result list and a timestamp taken before
 * the call to the action. runWithRequest passes the request object and runs the call on its own
 * thread with a 35-minute limit under the plugin jar's class loader. run passes the request
 * serialized to JSON and calls the plugin on the caller's thread. A missing plugin only logs an
 * error.
 */
package com.bralelor.vm.service.sync;

import com.alibaba.fastjson.JSON;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.Request;
import com.bralelor.vm.service.sync.internal.PluginTriFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.util.TriConsumer;

public class SyncJob {

    private final CloudProviderManager cloudProviderManager;
    private final CloudAccount cloudAccount;

    private SyncJob(CloudProviderManager cloudProviderManager, CloudAccount cloudAccount) {
        this.cloudProviderManager = cloudProviderManager;
        this.cloudAccount = cloudAccount;
    }

    public static SyncJob build(CloudProviderManager cloudProviderManager, CloudAccount cloudAccount) {
        return new SyncJob(cloudProviderManager, cloudAccount);
    }

    public <T, N extends Request> void runWithRequest(N request,
                                                      PluginTriFunction<ICloudProvider, N, List<T>> function,
                                                      TriConsumer<CloudAccount, List<T>, Long> action,
                                                      SyncJobType syncJobType) {
        try {
            String credential = this.cloudAccount.getCredential();
            ICloudProvider cloudProvider = (ICloudProvider) this.cloudProviderManager.getCloudProvider(this.cloudAccount.getPluginName());
            // The credential is set before the null check, so the request is changed even when no
            // plugin is found.
            request.setCredential(credential);

            if (cloudProvider == null) {
                LogUtil.error("CloudProviderManager 获取插件为空，请检查 {}", this.cloudAccount.getName());
            } else {
                LogUtil.info("{}，云账号:{}", syncJobType.syncStart(), this.cloudAccount.getName());
                // The timestamp is taken before the fetch, so the action receives the moment the
                // sync began, not when it ended.
                long lastSyncTimestamp = System.currentTimeMillis();

                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                // The plugin jar's loader must be set before submit, because the executor's worker
                // thread is created on submit and copies the context class loader of the thread
                // that creates it.
                Thread.currentThread().setContextClassLoader(cloudProviderManager.getJarFileClassLoader());
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<List<T>> future = null;
                List<T> f2CInstances;
                try {
                    future = executor.submit(() -> function.apply(cloudProvider, request));
                    // Waits at most 35 minutes. A timeout is wrapped in a plain Exception and
                    // reaches the outer handler.
                    f2CInstances = future.get(35, TimeUnit.MINUTES);
                } catch (TimeoutException timeoutException) {
                    LogUtil.getLogger().error("timeout to execute task", timeoutException);
                    throw new Exception(timeoutException);
                } catch (Exception e) {
                    LogUtil.getLogger().error("failed to execute DistributedLock task", e);
                    throw e;
                } finally {
                    // After a timeout or other failure the task may still be running, so it is
                    // cancelled with an interrupt.
                    if (future != null && !future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                    }

                    if (!executor.isShutdown()) {
                        // Shutting down lets the single worker thread end, because a fresh
                        // executor is made for every call.
                        executor.shutdown();
                    }

                    // Restores the caller's class loader on every path, so the action and later
                    // code on this thread run under the original loader.
                    Thread.currentThread().setContextClassLoader(classLoader);
                }
                // The action runs on the calling thread, and only after the fetch returns without
                // error.
                action.accept(this.cloudAccount, f2CInstances, lastSyncTimestamp);
                LogUtil.info("{}, 数量:{}, 云账号:{}", ArrayUtils.toArray(
                                syncJobType.syncDone(),
                                Optional.ofNullable(f2CInstances)
                                        .map(List::size)
                                        .orElse(0),
                                this.cloudAccount.getName())
                        );
            }

        } catch (Exception e) {
            LogUtil.error(syncJobType.syncError() + ", 云账号: " + this.cloudAccount.getName() + ", 错误:" + e.getMessage(),e);
            // Every failure is logged with the job type's error text and the account name, then
            // passed to F2CException.throwException.
            F2CException.throwException(e);
        }
    }

    /**
     * Unlike runWithRequest, this variant has no time limit and does not switch the class loader,
     * and the plugin function receives the request as a JSON string.
     */
    public <T, N extends Request> void run(N request,
                                                          PluginTriFunction<ICloudProvider, String, List<T>> function,
                                                          TriConsumer<CloudAccount, List<T>, Long> action,
                                                          SyncJobType syncJobType) {
        try {

            String credential = this.cloudAccount.getCredential();
            ICloudProvider cloudProvider = (ICloudProvider) this.cloudProviderManager.getCloudProvider(this.cloudAccount.getPluginName());
            request.setCredential(credential);

            if (cloudProvider == null) {
                LogUtil.error("CloudProviderManager 获取插件为空，请检查 {}", this.cloudAccount.getName());
            } else {
                LogUtil.info("{}，云账号:{}", syncJobType.syncStart(), this.cloudAccount.getName());
                long lastSyncTimestamp = System.currentTimeMillis();
                // The request is serialized after the credential is set, so the JSON includes the
                // credential.
                List<T> f2CInstances = function.apply(cloudProvider, JSON.toJSONString(request));
                action.accept(this.cloudAccount, f2CInstances, lastSyncTimestamp);
                LogUtil.info("{}, 数量:{}, 云账号:{}", ArrayUtils.toArray(
                        syncJobType.syncDone(),
                        Optional.ofNullable(f2CInstances)
                                .map(List::size)
                                .orElse(0),
                        this.cloudAccount.getName())
                );

            }

        } catch (Exception e) {
            LogUtil.error(syncJobType.syncError() + ", 云账号: " + this.cloudAccount.getName() + ", 错误:" + e.getMessage(),e);
            F2CException.throwException(e);
        }
    }
}
