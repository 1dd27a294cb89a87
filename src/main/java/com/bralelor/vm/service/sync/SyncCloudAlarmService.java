/*
 * Pulls alarms for one cloud account through a SyncJob and mirrors them into the cloud_alarm
 * table. Each fetched alarm is converted, stamped with the sync timestamp and account ID, and
 * upserted by primary key. Any failure is logged and rethrown, which under the class-wide
 * transaction rolls back the whole round. Afterwards, alarms this round did not touch are marked
 * inactive, or every alarm of the account if the account no longer exists.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudAlarm;
import com.bralelor.commons.server.base.domain.CloudAlarmExample;
import com.bralelor.commons.server.base.mapper.CloudAlarmMapper;
import com.bralelor.commons.server.constants.CloudAlarmStatus;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.server.utils.MetricUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CAlarm;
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
public class SyncCloudAlarmService {
    @Resource
    private CloudAlarmMapper cloudAlarmMapper;

    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudAccountService cloudAccountService;

    public void syncCloudAlarm(CloudAccount cloudAccount) {

        // The callback's third argument arrives in saveCloudAlarms as lastSyncTimestamp, the value
        // the inactive sweep compares against.
        SyncJob.build(cloudProviderManager, cloudAccount)
                .runWithRequest(new Request(), ICloudProvider::getF2CAlarmList, (account, alarms, syncTimestamp) -> this.saveCloudAlarms(account, alarms, syncTimestamp), SyncJobType.ALARM);
    }

    public void deleteCloudAlarmByCloudAccountIds(List<String> idList) {
        CloudAlarmExample cloudAlarmExample = new CloudAlarmExample();
        cloudAlarmExample.createCriteria().andAccountIdIn(idList);
        cloudAlarmMapper.deleteByExample(cloudAlarmExample);
    }

    private void saveCloudAlarms(CloudAccount cloudAccount, List<F2CAlarm> f2CEvents, Long lastSyncTimestamp) {
        String accountId = cloudAccount.getId();
        // 云告警处理
        Optional.ofNullable(f2CEvents).orElse(new ArrayList<>()).forEach(alarm -> {

            try {
                CloudAlarm cloudAlarm = ConvertUtils.alarm(alarm);
                MetricUtils.fillSyncDate(lastSyncTimestamp, cloudAlarm);
                cloudAlarm.setAccountId(accountId);
                // Upsert: updateByPrimaryKey returns the number of rows changed, and zero means
                // this alarm ID is not stored yet, so it is inserted instead.
                if (cloudAlarmMapper.updateByPrimaryKey(cloudAlarm) == 0) {
                    cloudAlarmMapper.insert(cloudAlarm);
                }
            } catch (Exception e) {
                LogUtil.error("保存 cloud_alarm 失败，alarm:{}, 错误:{}", alarm.getDescription(), ExceptionUtils.getStackTrace(e));
                F2CException.throwException(e);
            }
        });
        // 如果在上面批量访问和获取全部event的过程中报错，则直接抛出异常，认为获取全部event出现报错，将无法执行后续的逻辑。
        // 以下代码属于全部获取成功后，再执行更新本轮未更新数据的部分

        CloudAlarm cloudAlarm = new CloudAlarm();
        CloudAlarmExample example = new CloudAlarmExample();

        // 找不到云账号时，刷新该账号下所有本地缓存的告警状态
        if (cloudAccountService.selectAccountById(accountId) == null) {
            example.createCriteria().andAccountIdEqualTo(accountId);
        }
        // 正常同步流程，刷新状态
        else {
            // Only alarms whose stored lastSyncTimestamp is earlier than this round's match; every
            // upsert above went through fillSyncDate with this same timestamp.
            example.createCriteria().andAccountIdEqualTo(accountId).andLastSyncTimestampLessThan(lastSyncTimestamp);
        }

        // A selective update writes only non-null fields, so just the status column changes on the
        // matched rows.
        cloudAlarm.setStatus(CloudAlarmStatus.inactive.name());
        cloudAlarmMapper.updateByExampleSelective(cloudAlarm, example);
    }
}
