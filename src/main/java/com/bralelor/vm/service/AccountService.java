/*
 * Cloud-account service for the infrastructure module, extending the shared CloudAccountService.
 * It lists the distinct plugins among valid infrastructure accounts and deletes an account
 * together with every resource synced from it. It also drives account synchronization: sync()
 * claims a pending account by switching it to sync in one conditional update, then
 * syncCloudAccount() runs each resource sync on the common thread pool and records success or
 * error. initCloudAccountSync() restarts syncs left in the sync or pending state. The class-level
 * @Transactional rolls back on any Exception, checked ones included.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudAccountExample;
import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.server.base.domain.PluginExample;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.PluginMapper;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.service.sync.SyncCloudAlarmService;
import com.bralelor.vm.service.sync.SyncCloudClusterService;
import com.bralelor.vm.service.sync.SyncCloudDatastoreService;
import com.bralelor.vm.service.sync.SyncCloudDiskService;
import com.bralelor.vm.service.sync.SyncCloudEventService;
import com.bralelor.vm.service.sync.SyncCloudHostService;
import com.bralelor.vm.service.sync.SyncCloudImageService;
import com.bralelor.vm.service.sync.SyncCloudNetworkService;
import com.bralelor.vm.service.sync.SyncCloudServerService;
import com.bralelor.vm.service.sync.SyncIpPoolService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class AccountService extends CloudAccountService {
    @Resource
    private CloudAccountMapper cloudAccountMapper;
    @Resource
    private SyncCloudHostService syncCloudHostService;
    @Resource
    private SyncCloudServerService syncCloudServerService;
    @Resource
    private SyncCloudImageService syncCloudImageService;
    @Resource
    private SyncCloudDatastoreService syncCloudDatastoreService;
    @Resource
    private SyncCloudDiskService syncCloudDiskService;
    @Resource
    private SyncCloudClusterService syncCloudClusterService;
    @Resource
    private SyncCloudAlarmService syncCloudAlarmService;
    @Resource
    private SyncCloudEventService syncCloudEventService;
    @Resource
    private SyncIpPoolService syncIpPoolService;
    @Resource
    private CommonThreadPool commonThreadPool;
    @Resource
    private PluginMapper pluginMapper;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private SyncCloudNetworkService syncCloudNetworkService;
    @Resource
    private VmAutoCreateResourcePoolRuleService vmAutoCreateResourcePoolRuleService;


    /**
     * 获取当前所有的基础设施类型的云平台
     */
    public List<Map<String, String>> listAllInfrastructurePlugins() {
        // Only VALID accounts of infrastructure plugins are fetched; the query itself is done by
        // the inherited getAccountList.
        Map<String, Object> param = new HashMap<>();
        param.put("status", CloudAccountConstants.Status.VALID.name());
        param.put("pluginType", PluginConstants.Type.infrastructure);
        List<CloudAccountDTO> accountList = getAccountList(param);

        List<Map<String, String>> result = new ArrayList<>();
        // This set holds plugin names already emitted. For example, three valid accounts on two
        // plugins yield two entries, in the order the first account of each plugin appears.
        Set<String> set = new HashSet<>();
        for (CloudAccountDTO cloudAccount : accountList) {
            // 重复的插件跳过
            if (set.contains(cloudAccount.getPluginName())) {
                continue;
            }
            set.add(cloudAccount.getPluginName());
            // platform is the plugin description, plugin is that description with a label prefix,
            // and key is the plugin name.
            Map<String, String> d = new HashMap<>();
            String platform = cloudAccount.getPluginDesc();
            d.put("platform", platform);
            d.put("plugin", "云插件: " + cloudAccount.getPluginDesc());
            d.put("key", cloudAccount.getPluginName());
            result.add(d);
        }
        return result;
    }

    /**
     * 通过插件名称获取云账号
     *
     * @param pluginName 插件名称
     */
    public List<CloudAccount> getAccountByPluginName(String pluginName) {
        // Returns every account on the plugin, whatever its status or sync state.
        CloudAccountExample cloudAccountExample = new CloudAccountExample();
        cloudAccountExample.createCriteria().andPluginNameEqualTo(pluginName);
        return cloudAccountMapper.selectByExample(cloudAccountExample);
    }


    /**
     * 删除
     *
     * @param account 云账号
     */
    public void delete(CloudAccount account) {
        OperationLogService.log(null, account.getId(), account.getName(), ResourceTypeConstants.CLOUD_ACCOUNT.name(), "删除", null);
        // The single-id list is reused by each bulk delete below. Resources synced from the
        // account go first and the account row goes last, so an exception in any step skips the
        // remaining ones and leaves the account row in place.
        List<String> idList = Collections.singletonList(account.getId());
        syncCloudHostService.deleteCloudHostByCloudAccouldIds(idList);
        syncCloudServerService.deleteCloudServerByCloudAccountIds(idList);
        syncIpPoolService.deleteIp(idList);
        syncCloudImageService.deleteCloudImageByCloudAccountIds(idList);
        syncCloudDatastoreService.deleteCloudDatastoreByCloudAccoundIds(idList);
        syncCloudDiskService.deleteCloudDiskByCloudAccouldIds(idList);
        syncCloudClusterService.deleteCloudClusterByCloudAccouldIds(idList);
        syncCloudAlarmService.deleteCloudAlarmByCloudAccountIds(idList);
        syncCloudEventService.deleteCloudEventByCloudAccountIds(idList);
        resourcePoolService.deleteResourcePoolByCloudAccountIds(idList);
        syncCloudNetworkService.deleteReourceByAccounts(idList);
        syncCloudDatastoreService.deleteResourceByAccounts(idList);
        vmAutoCreateResourcePoolRuleService.deleteAutoCreateResourcePoolRuleByAccountId(idList);
        CloudAccountExample example = new CloudAccountExample();
        example.createCriteria().andIdIn(idList);
        cloudAccountMapper.deleteByExample(example);
    }

    /**
     * Claims the account for syncing: the conditional update sets sync status to sync and
     * refreshes the update time, but only where the row is still pending.
     */
    public void sync(CloudAccount account) {
        account.setUpdateTime(System.currentTimeMillis());
        account.setSyncStatus(CloudAccountConstants.SyncStatus.sync.name());
        CloudAccountExample example = new CloudAccountExample();
        example.createCriteria().andIdEqualTo(account.getId()).andSyncStatusEqualTo(CloudAccountConstants.SyncStatus.pending.name());
        // The row count acts as a lock. With two callers on the same pending account, the first
        // gets 1 and starts the sync, the second gets 0. The passed object carries sync status in
        // memory either way.
        int i = cloudAccountMapper.updateByExampleSelective(account, example);
        // 只有待同步的云账号才会被置为同步中并开始同步，避免重复同步
        if (i == 0) {
            return;
        }
        syncCloudAccount(account);
    }

    /**
     * 同步云上的所有信息
     *
     * @param account 云账号
     */
    public void syncCloudAccount(CloudAccount account) {
        // The work runs on the common thread pool with a 40-minute limit. The second callback
        // receives a failure from the pool, marks the account error and returns null.
        commonThreadPool.addTask(() -> {
            if (account == null) {
                return;
            }
            // The update time set here is written by whichever final update runs below.
            account.setUpdateTime(System.currentTimeMillis());
            // Each resource sync runs in its own try, so one failing type does not stop the
            // others. This variable holds only the most recent failure: if host and disk both
            // fail, the disk exception is the one rethrown and logged.
            Exception exception = null;
            try {
                try {
                    syncCloudHostService.syncCloudHost(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudServerService.syncCloudServer(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudImageService.syncCloudImage(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudDatastoreService.syncCloudDatastore(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudDiskService.syncCloudDisk(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    // Cluster and network share a try, so a cluster failure skips the network
                    // sync.
                    syncCloudClusterService.syncCloudCluster(account);
                    syncCloudNetworkService.syncCloudNetwork(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudAlarmService.syncCloudAlarm(account);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    syncCloudEventService.syncCloudEvent(account);
                } catch (Exception e) {
                    exception = e;
                }
                if (exception != null) {
                    // Rethrowing sends a partly failed run to the error branch instead of
                    // recording success.
                    throw exception;
                }
                account.setSyncStatus(CloudAccountConstants.SyncStatus.success.name());
                account.setStatus(CloudAccountConstants.Status.VALID.name());
                // The selective update writes only non-null fields: the new statuses, the update
                // time and whatever else the passed account holds.
                cloudAccountMapper.updateByPrimaryKeySelective(account);
            } catch (Exception e) {
                // Status is left unchanged here; only the sync status becomes error.
                account.setSyncStatus(CloudAccountConstants.SyncStatus.error.name());
                cloudAccountMapper.updateByPrimaryKeySelective(account);
                LogUtil.error("同步云账号异常: " + account.getName(), e);
            }
        }, e -> {
            account.setSyncStatus(CloudAccountConstants.SyncStatus.error.name());
            cloudAccountMapper.updateByPrimaryKeySelective(account);
            LogUtil.error("sync error 同步云账号异常，线程异常结束: " + account.getName(), e);
            return null;
        }, 40, TimeUnit.MINUTES);
    }

    /**
     * 初始化的时候,如果云账号同步的状态是同步中则设置为待同步,然后重新同步
     */
    public void initCloudAccountSync() {
        // Accounts in either the sync or the pending state are re-queued.
        CloudAccountExample cloudAccountExample = new CloudAccountExample();
        cloudAccountExample.createCriteria()
                .andSyncStatusIn(Arrays.asList(CloudAccountConstants.SyncStatus.sync.name(), CloudAccountConstants.SyncStatus.pending.name()));
        List<CloudAccount> accountList = cloudAccountMapper.selectByExample(cloudAccountExample);
        for (CloudAccount account : accountList) {
            // isInfrastructure costs two queries for each account.
            if (!isInfrastructure(account.getId())) {
                continue;
            }
            // 处在同步状态下的云账号修改为待同步
            if (CloudAccountConstants.SyncStatus.sync.name().equals(account.getSyncStatus())) {
                account.setSyncStatus(CloudAccountConstants.SyncStatus.pending.name());
                // Resetting to pending is needed because sync() only claims pending rows; an
                // account left in sync would otherwise return without syncing.
                cloudAccountMapper.updateByPrimaryKeySelective(account);
            }
            sync(account);
        }
    }

    /**
     * 通过数据库获取当前云账号所属插件的类型，判断是否为基础设施型
     *
     * @param id 云账号 Id
     * @return true 是基础设施型
     */
    public boolean isInfrastructure(String id) {
        CloudAccount cloudAccount = cloudAccountMapper.selectByPrimaryKey(id);
        PluginExample example = new PluginExample();
        example.createCriteria().andNameEqualTo(cloudAccount.getPluginName());
        List<Plugin> plugins = pluginMapper.selectByExample(example);
        // This is true only when exactly one plugin row has that name and its type equals the
        // infrastructure constant's name; zero or duplicate plugin rows give false.
        return CollectionUtils.size(plugins) == 1 && PluginConstants.Type.infrastructure.name().equals(plugins.get(0).getPluginType());
    }

    /**
     * Static helper that takes the mapper as an argument. It collects the ids of accounts whose
     * status is the literal VALID and returns an empty list when there are none.
     */
    public static List<String> getValidCredentialIds(CloudAccountMapper credentialMapper) {
        CloudAccountExample credentialExample = new CloudAccountExample();
        credentialExample.createCriteria().andStatusEqualTo("VALID");
        List<CloudAccount> credentials = credentialMapper.selectByExample(credentialExample);
        List<String> credentialIds = new ArrayList<>();
        if (credentials.size() < 1) {
            return new ArrayList<>();
        }
        for (int i = 0; i < credentials.size(); i++) {
            credentialIds.add(credentials.get(i).getId());
        }
        return credentialIds;
    }

    /**
     * 根据主键获取云账号
     */
    public CloudAccount getCloudAccountByPrimaryKey(String accountId) {
        return cloudAccountMapper.selectByPrimaryKey(accountId);
    }

    /**
     * Thin pass-through used by the scheduled credential check; it returns the number of rows the
     * example matched and updated.
     */
    public int updateByExampleSelective(CloudAccount record, CloudAccountExample example) {
        return cloudAccountMapper.updateByExampleSelective(record, example);
    }
}
