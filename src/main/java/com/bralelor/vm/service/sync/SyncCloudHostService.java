/*
 * Keeps the cloud_host rows of one account in step with the host list a cloud provider returns.
 * syncCloudHost gives SyncJob the provider's getF2CHosts call and saveCloudHosts as the callback.
 * saveCloudHosts upserts each host by account and host id, stamps it with the sync timestamp, and
 * then deletes the account's rows that this pass did not touch.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudHostExample;
import com.bralelor.commons.server.base.mapper.CloudHostMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CHost;
import com.bralelor.sdk.model.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudHostService {

    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private CloudHostMapper cloudHostMapper;
    @Resource
    private CloudAccountService cloudAccountService;

    public void syncCloudHost(CloudAccount cloudAccount) {
        // The callback receives the account, a host list and the timestamp to stamp on the rows.
        SyncJob.build(cloudProviderManager, cloudAccount)
                .runWithRequest(new Request(), ICloudProvider::getF2CHosts,
                        (cloudAccountArg, f2CHostsArg, lastSyncTimestampArg) ->
                                saveCloudHosts(cloudAccountArg, f2CHostsArg, lastSyncTimestampArg),
                        SyncJobType.HOST);
    }

    /**
     * 删除指定云账号列表下的云主机
     *
     * @param idList 云账号 id 列表
     */
    public void deleteCloudHostByCloudAccouldIds(List<String> idList) {
        CloudHostExample cloudHostExample = new CloudHostExample();
        cloudHostExample.createCriteria().andAccountIdIn(idList);
        // Removes every host whose account id is in the list, whatever its sync time.
        cloudHostMapper.deleteByExample(cloudHostExample);
    }


    private void saveCloudHosts(CloudAccount cloudAccount, List<F2CHost> f2CHosts, Long lastSyncTimestamp) {
        CloudHostExample example = new CloudHostExample();
        String accountId = cloudAccount.getId();
        // A null list is treated as empty, and the cleanup below still runs, deleting the
        // account's older rows.
        Optional.ofNullable(f2CHosts).orElse(new ArrayList<>()).forEach(
                host -> {
                    try {
                        CloudHost cloudHost = ConvertUtils.host(host);
                        String hostId = cloudHost.getHostId();
                        cloudHost.setLastSyncTimestamp(lastSyncTimestamp);
                        // One example object is reused; clearing it drops the previous host's
                        // criteria, so each update matches only this host.
                        example.clear();
                        example.createCriteria().andAccountIdEqualTo(accountId).andHostIdEqualTo(hostId);
                        // The selective update leaves unchanged any column whose new value is
                        // null. Zero matched rows means the host is new, so it is inserted with a
                        // fresh UUID and the account id.
                        int rows = cloudHostMapper.updateByExampleSelective(cloudHost, example);
                        if (rows == 0) {
                            cloudHost.setId(UUIDUtil.newUUID());
                            cloudHost.setAccountId(accountId);
                            cloudHostMapper.insertSelective(cloudHost);
                        }
                    } catch (Exception e) {
                        LogUtil.error("保存 cloud_host 失败，hostId:{}, 错误:{}", host.getHostId(), ExceptionUtils.getStackTrace(e));
                        // A failed host is logged with its stack trace and handed to
                        // F2CException.throwException.
                        F2CException.throwException(e);
                    }
                }
        );
        // 删除本次同步中未出现的主机
        example.clear();
        // 查询是否还存在这个云账号
        if (cloudAccountService.selectAccountById(accountId) == null) {
            // If the account no longer exists, all its hosts are deleted, including rows written
            // in this pass.
            example.createCriteria().andAccountIdEqualTo(accountId);
        } else {
            // Otherwise only rows stamped before this pass are deleted. With timestamp T, every
            // host seen now carries T, and a host last stamped at an earlier T0 < T is removed.
            example.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
        }
        cloudHostMapper.deleteByExample(example);
    }

}
