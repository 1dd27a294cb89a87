/*
 * Scheduled jobs for the cloud-resource module. The main job loads every infrastructure cloud
 * account and validates its credential through the account's plugin. It writes the result back
 * with a guarded update that never touches an account whose sync is already running. Accounts that
 * pass and are actually updated are published on the "cloud_account" Redis channel with sync
 * status pending. Three further jobs, each on its own configured cron, only delegate to the
 * datastore, host-server and disk metric sync services.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccountExample;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.redis.subscribe.RedisMessagePublisher;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.service.AccountService;
import com.bralelor.vm.service.sync.SyncCloudDatastoreMetricService;
import com.bralelor.vm.service.sync.SyncCloudDiskMetricService;
import com.bralelor.vm.service.sync.SyncHostServerMetricService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/***
 * 定时任务
 */
@Component
public class SyncCloudResourceJob {
    @Resource
    private SyncHostServerMetricService syncHostServerMetricService;
    @Resource
    private SyncCloudDiskMetricService syncCloudDiskMetricService;
    @Resource
    private SyncCloudDatastoreMetricService syncCloudDatastoreMetricService;
    @Resource
    private AccountService accountService;
    @Resource
    private RedisMessagePublisher redisMessagePublisher;
    @Resource
    private CloudProviderManager cloudProviderManager;


    /**
     * The cron expression comes from the sync.cloud.resource property, and the first run is held
     * back by an initialDelay of 60 * 1000 = 60000.
     */
    @QuartzScheduled(cron = "${sync.cloud.resource}", initialDelay = 60 * 1000)
    public void syncCloudResource() {
        List<CloudAccountDTO> cloudAccounts = accountService.selectAccounts(PluginConstants.Type.infrastructure);
        cloudAccounts.forEach(cloudAccount -> {
            // The provider is looked up by the account's plugin name and is used here only for
            // credential validation.
            ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
            CloudAccountExample example = new CloudAccountExample();
            // This guard applies to every update below: it matches this account only while its
            // sync status is not sync, so a running sync is never overwritten and such an account
            // is neither marked nor published.
            example.createCriteria()
                    .andSyncStatusNotEqualTo(CloudAccountConstants.SyncStatus.sync.name())
                    .andIdEqualTo(cloudAccount.getId());
            try {
                if (cloudProvider.validateCredential(cloudAccount.getCredential())) {
                    cloudAccount.setStatus(CloudAccountConstants.Status.VALID.name());
                    cloudAccount.setSyncStatus(CloudAccountConstants.SyncStatus.pending.name());
                    // Publishing only on a non-zero row count means an account skipped by the
                    // guard is not queued again.
                    if (accountService.updateByExampleSelective(cloudAccount, example) > 0) {
                        redisMessagePublisher.publish("cloud_account", cloudAccount);
                    }
                } else {
                    cloudAccount.setStatus(CloudAccountConstants.Status.INVALID.name());
                    cloudAccount.setSyncStatus(CloudAccountConstants.SyncStatus.error.name());
                    accountService.updateByExampleSelective(cloudAccount, example);
                }
            } catch (Exception e) {
                // Any exception during validation is handled like a rejected credential, and the
                // loop moves on to the next account.
                cloudAccount.setStatus(CloudAccountConstants.Status.INVALID.name());
                cloudAccount.setSyncStatus(CloudAccountConstants.SyncStatus.error.name());
                accountService.updateByExampleSelective(cloudAccount, example);
                LogUtil.error("校验云账号异常，云账号: " + cloudAccount.getName() + ", pluginId: " + cloudAccount.getPluginName()
                        + ",错误信息: " + e.getMessage(), e);
            }
        });
    }


    /**
     * Each metric job below runs on its own cron property and only delegates.
     */
    @QuartzScheduled(cron = "${sync.cloud.resource.datastore.metric}")
    public void syncCloudDatastoreMetricService() {
        syncCloudDatastoreMetricService.syncCloudDatastoreMetric();
    }

    @QuartzScheduled(cron = "${sync.cloud.resource.server.metric}")
    public void syncHostServerMetricService() {
        syncHostServerMetricService.syncHostServerMetric();
    }

    @QuartzScheduled(cron = "${sync.cloud.resource.disk.metric}")
    public void syncCloudDiskMetricService() {
        syncCloudDiskMetricService.syncCloudDiskMetric();
    }


}
