/*
 * Keeps the cloud_disk rows of one account in step with the disk list a cloud provider returns.
 * syncCloudDisk gives SyncJob the provider's getF2CDiskList call and saveCloudDisks as the
 * callback. saveCloudDisks upserts each disk by account and disk id, stamps it with the sync
 * timestamp, and then deletes the account's rows that this pass did not touch.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudDisk;
import com.bralelor.commons.server.base.domain.CloudDiskExample;
import com.bralelor.commons.server.base.mapper.CloudDiskMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CDisk;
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
public class SyncCloudDiskService {

    @Resource
    private CloudProviderManager cloudProviderManager;
    @Resource
    private CloudDiskMapper cloudDiskMapper;
    @Resource
    private CloudAccountService cloudAccountService;

    public void syncCloudDisk(CloudAccount cloudAccount) {
        // The callback receives the account, a disk list and the timestamp to stamp on the rows.
        SyncJob.build(cloudProviderManager, cloudAccount)
                .runWithRequest(new Request(), ICloudProvider::getF2CDiskList,
                        (cloudAccountArg, f2CDisksArg, lastSyncTimestampArg) ->
                                saveCloudDisks(cloudAccountArg, f2CDisksArg, lastSyncTimestampArg),
                        SyncJobType.DISK);
    }

    /**
     * 删除指定云账号列表下的云磁盘
     *
     * @param idList 云账号 id 列表
     */
    public void deleteCloudDiskByCloudAccouldIds(List<String> idList) {
        CloudDiskExample cloudDiskExample = new CloudDiskExample();
        cloudDiskExample.createCriteria().andAccountIdIn(idList);
        // Removes every disk whose account id is in the list, whatever its sync time.
        cloudDiskMapper.deleteByExample(cloudDiskExample);
    }

    private void saveCloudDisks(CloudAccount cloudAccount, List<F2CDisk> f2CDisks, Long lastSyncTimestamp) {
        CloudDiskExample example = new CloudDiskExample();
        String accountId = cloudAccount.getId();
        // A null list is treated as empty, and the cleanup below still runs, deleting the
        // account's older rows.
        Optional.ofNullable(f2CDisks).orElse(new ArrayList<>()).forEach(
                disk -> {
                    try {
                        CloudDisk cloudDisk = ConvertUtils.disk(disk);
                        String diskId = cloudDisk.getDiskId();
                        cloudDisk.setLastSyncTimestamp(lastSyncTimestamp);
                        // One example object is reused; clearing it drops the previous disk's
                        // criteria, so each update matches only this disk.
                        example.clear();
                        example.createCriteria().andAccountIdEqualTo(accountId).andDiskIdEqualTo(diskId);
                        // The selective update leaves unchanged any column whose new value is
                        // null. Zero matched rows means the disk is new, so it is inserted with a
                        // fresh UUID and the account id.
                        int rows = cloudDiskMapper.updateByExampleSelective(cloudDisk, example);
                        if (rows == 0) {
                            cloudDisk.setId(UUIDUtil.newUUID());
                            cloudDisk.setAccountId(accountId);
                            cloudDiskMapper.insertSelective(cloudDisk);
                        }
                    } catch (Exception e) {
                        LogUtil.error("保存 cloud_disk 失败，diskId:{}, 错误:{}", disk.getDiskId(), ExceptionUtils.getStackTrace(e));
                        // A failed disk is logged with its stack trace and handed to
                        // F2CException.throwException.
                        F2CException.throwException(e);
                    }
                }
        );
        // 删除本次同步中未出现的磁盘
        example.clear();
        // 查询是否还存在这个云账号
        if (cloudAccountService.selectAccountById(accountId) == null) {
            // If the account no longer exists, all its disks are deleted, including rows written
            // in this pass.
            example.createCriteria().andAccountIdEqualTo(accountId);
        } else {
            // Otherwise only rows stamped before this pass are deleted. With timestamp T, every
            // disk seen now carries T, and a disk last stamped at an earlier T0 < T is removed.
            example.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
        }
        cloudDiskMapper.deleteByExample(example);
    }

}
