/*
 * Keeps the cloud_server table in line with the virtual machines a cloud provider reports for one
 * account, and deletes an account's server data. syncCloudServer gives a SyncJob the provider's
 * instance listing, and the job calls saveCloudServers with the instances and a sync timestamp.
 * saveCloudServers updates or inserts one row per instance, then marks as Deleted the account's
 * rows whose last sync timestamp is older than this run. Public methods run in a transaction that
 * rolls back on any Exception.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.constants.F2CInstanceStatus;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.Request;
import com.bralelor.vm.base.mapper.ext.VmExtCloudServerMapper;
import com.bralelor.vm.common.constants.ServerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 同步虚拟机
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudServerService {

    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudServerMapper cloudServerMapper;

    @Resource
    private CloudAccountService cloudAccountService;

    @Resource
    private VmExtCloudServerMapper vmExtCloudServerMapper;


    /**
     * The lambda passes the fetched instances and the job's sync timestamp to saveCloudServers.
     */
    public void syncCloudServer(CloudAccount cloudAccount) {
        SyncJob.build(cloudProviderManager, cloudAccount)
                .run(new Request(), ICloudProvider::getF2CInstances, (account, instances, syncTimestamp) -> saveCloudServers(account, instances, syncTimestamp), SyncJobType.SERVER);
    }


    /**
     * 根据账户ID，删除云主机以及关联信息
     *
     * @param idList idList
     */
    public void deleteCloudServerByCloudAccountIds(List<String> idList) {
        // 虚拟机
        vmExtCloudServerMapper.deleteVmCloudServerByAccountIds(idList);
        // 虚拟机标签关联关系
        vmExtCloudServerMapper.deleteVmCloudServerTagMappingByAccountIds(idList);
        // 虚拟机凭证关联关系
        vmExtCloudServerMapper.deleteCloudServerCredentialByAccountIds(idList);
        // 基础设施
        CloudServerExample cloudServerExample = new CloudServerExample();
        cloudServerExample.createCriteria().andAccountIdIn(idList);
        cloudServerMapper.deleteByExample(cloudServerExample);
    }

    /**
     * Rows are matched by account id plus instance UUID. A null list counts as empty, so nothing
     * is upserted but stale rows are still retired. One example object serves every query here, so
     * each reuse starts with clear().
     */
    private void saveCloudServers(CloudAccount cloudAccount, List<F2CInstance> f2CInstances, Long lastSyncTimestamp) {
        CloudServerExample example = new CloudServerExample();
        String accountId = cloudAccount.getId();
        Optional.ofNullable(f2CInstances).orElse(new ArrayList<>()).forEach(server -> {
            try {
                CloudServer convertedServer = ConvertUtils.server(server);
                String instanceUuid = convertedServer.getInstanceUuid();
                // Stamping each instance with this run's timestamp is what keeps its row out of
                // the stale-row update at the end.
                convertedServer.setLastSyncTimestamp(lastSyncTimestamp);
                convertedServer.setUpdateTime(System.currentTimeMillis());
                // Drops the previous query's criteria so the conditions built next are the only
                // ones on the shared example.
                example.clear();
                example.createCriteria().andAccountIdEqualTo(accountId)
                        .andInstanceUuidEqualTo(instanceUuid)
                        .andInstanceStatusEqualTo(ServerConstants.Status.Deleted.name());
                long deleteTotal = cloudServerMapper.countByExample(example);
                // If the account already has a Deleted row for this UUID, the instance is skipped
                // with no update or insert. Its timestamp stays old, so the final step marks it
                // Deleted again.
                if(deleteTotal == 0){
                    example.clear();
                    example.createCriteria().andAccountIdEqualTo(accountId).andInstanceUuidEqualTo(instanceUuid);
                    // 保留数据库中已有记录的最早创建时间
                    Long minCreateTime = convertedServer.getCreateTime();
                    // The earliest creation time wins only when the provider sent one: provider
                    // 2000 with stored 1500 and null gives 1500. A null from the provider stays
                    // null, and the selective update then keeps the stored value.
                    if (convertedServer.getCreateTime() != null) {
                        List<CloudServer> cloudServersFromDB = cloudServerMapper.selectByExample(example);
                        for (CloudServer csFromDB : cloudServersFromDB) {
                            Long createTime = csFromDB.getCreateTime();
                            if (createTime != null && createTime < minCreateTime) {
                                minCreateTime = createTime;
                            }
                        }
                        convertedServer.setCreateTime(minCreateTime);
                    }

                    // 为remark做截取,防止超出字段长度导致错误
                    if (!StringUtils.isEmpty(convertedServer.getRemark()) && convertedServer.getRemark().length() > 128) {
                        // A remark of 200 characters is cut to its first 127; one of exactly 128
                        // is stored unchanged.
                        convertedServer.setRemark(convertedServer.getRemark().substring(0, 127));
                    }

                    // Updates every matching row with the non-null fields. Zero rows means the
                    // instance is new, so it is inserted with a fresh id, the root workspace and
                    // the account id.
                    int rows = cloudServerMapper.updateByExampleSelective(convertedServer, example);
                    if (rows == 0) {
                        convertedServer.setId(UUIDUtil.newUUID());
                        // 新记录的 workspaceId 固定为 root
                        convertedServer.setWorkspaceId("root");
                        convertedServer.setAccountId(accountId);
                        cloudServerMapper.insertSelective(convertedServer);
                    }
                }
            } catch (Exception e){
                LogUtil.error("保存 cloud_server 失败，serverName:{}, 错误:{}" , server.getName(), ExceptionUtils.getStackTrace(e));
                F2CException.throwException(e);
            }
        });
        example.clear();

        // 云账户已不存在时,不再根据同步时间过滤
        if (cloudAccountService.selectAccountById(accountId) == null) {
            example.createCriteria().andAccountIdEqualTo(accountId);
        } else {
            // With a run timestamp of 1000, a row last synced at 900 is marked Deleted, while a
            // row updated above carries 1000 and is kept.
            example.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
        }

        // Only status and update time are set, so the selective update changes just those columns.
        CloudServer cloudServer = new CloudServer();
        cloudServer.setInstanceStatus(F2CInstanceStatus.Deleted.name());
        cloudServer.setUpdateTime(System.currentTimeMillis());
        cloudServerMapper.updateByExampleSelective(cloudServer, example);
    }

}
