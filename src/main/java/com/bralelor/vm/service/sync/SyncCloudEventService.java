/*
 * Stores the warning and error events that a cloud provider reports for one account.
 * syncCloudEvent builds a request covering the last hour and runs it through SyncJob with
 * saveCloudEvents as the callback. saveCloudEvents inserts each event as a cloud_event row tagged
 * with the account id and the sync date. deleteCloudEventByCloudAccountIds removes the events of a
 * set of accounts.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudEvent;
import com.bralelor.commons.server.base.domain.CloudEventExample;
import com.bralelor.commons.server.base.mapper.CloudEventMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.utils.ConvertUtils;
import com.bralelor.commons.server.utils.MetricUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CEvent;
import com.bralelor.sdk.model.GetEventsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudEventService {

    @Resource
    private CloudEventMapper cloudEventMapper;
    @Resource
    private CloudProviderManager cloudProviderManager;



    public void syncCloudEvent(CloudAccount account) {
        GetEventsRequest request = new GetEventsRequest();
        long syncIntervalInMinutes = 60L;
        long endTimeInMills = System.currentTimeMillis();
        // The window is 60 minutes ending now: startTimeInMills = endTimeInMills - 1000 * 60 * 60,
        // which is 3,600,000 ms earlier.
        long startTimeInMills = endTimeInMills - (1000L * 60 * syncIntervalInMinutes);
        request.setEventLevels(ArrayUtils.toArray("warning", "error"));
        request.setStartTimeInMills(startTimeInMills);
        request.setEndTimeInMills(endTimeInMills);
        // The request carries the time window and the levels; the provider call used is
        // getF2CEventList.
        SyncJob.build(cloudProviderManager, account)
                .runWithRequest(request, ICloudProvider::getF2CEventList,
                        (cloudAccountArg, f2CEventsArg, lastSyncTimestampArg) -> saveCloudEvents(cloudAccountArg, f2CEventsArg, lastSyncTimestampArg),
                        SyncJobType.EVENT);
    }


    /**
     * 删除指定云账号列表下的云事件
     *
     * @param idList 云账号 id 列表
     */
    public void deleteCloudEventByCloudAccountIds(List<String> idList) {
        CloudEventExample cloudEventExample = new CloudEventExample();
        cloudEventExample.createCriteria().andAccountIdIn(idList);
        // Removes every event whose account id is in the list, whatever its time.
        cloudEventMapper.deleteByExample(cloudEventExample);
    }


    private void saveCloudEvents(CloudAccount cloudAccount, List<F2CEvent> f2CEvents, Long lastSyncTimestamp) {
        String accountId = cloudAccount.getId();
        // A null list is treated as empty, so nothing is inserted.
        Optional.ofNullable(f2CEvents).orElse(new ArrayList<>()).forEach(
                event -> {
                    try {
                        CloudEvent cloudEvent = ConvertUtils.event(event);
                        cloudEvent.setAccountId(accountId);
                        // The row's sync-date fields are filled from the timestamp the callback
                        // receives.
                        MetricUtils.fillSyncDate(lastSyncTimestamp, cloudEvent);

                        // This is a plain insert with no lookup, so nothing here checks whether
                        // the event is already stored.
                        cloudEventMapper.insert(cloudEvent);
                    } catch (Exception e) {
                        LogUtil.error("保存 cloud_event 失败，event:{}, 错误:{}", event.getMessage(), ExceptionUtils.getStackTrace(e));
                        // A failed event is logged with its message and stack trace and handed to
                        // F2CException.throwException.
                        F2CException.throwException(e);
                    }
                }
        );
    }


}
