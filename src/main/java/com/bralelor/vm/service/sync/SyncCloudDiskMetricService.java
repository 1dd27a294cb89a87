/*
 * Pushes per-disk monitoring metrics for every valid infrastructure cloud account.
 * syncCloudDiskMetric queues one thread-pool task per account. Each task runs
 * saveCloudDiskMetrics, which loads the account's stored disks and asks the account's plugin
 * provider for each in-use disk's metric object. It reads each DiskMetricName value from that
 * object by reflection, saves the values into a per-disk CollectorRegistry through
 * CloudResourceMetricService, and then pushes that registry.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudDisk;
import com.bralelor.commons.server.base.domain.CloudDiskExample;
import com.bralelor.commons.server.base.mapper.CloudDiskMapper;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.DiskMetricName;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;
import com.bralelor.commons.server.utils.MetricUtils;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CDiskMetric;
import com.bralelor.sdk.model.GetDiskMetricRequest;

import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudDiskMetricService {

    @Resource
    private CloudResourceMetricService cloudResourceMetricService;
    @Resource
    private CloudDiskMapper cloudDiskMapper;

    @Resource
    private CloudAccountService cloudAccountService;

    @Resource
    private CommonThreadPool monitorAccountThreadPool;

    @Resource
    private CloudProviderManager cloudProviderManager;


    /**
     * Returns once the tasks are queued; the work itself runs on monitorAccountThreadPool, not on
     * the caller's thread.
     */
    public void syncCloudDiskMetric() {
        List<CloudAccountDTO> cloudAccounts = cloudAccountService.selectAccountsByStatus(PluginConstants.Type.infrastructure, CloudAccountConstants.Status.VALID);
        cloudAccounts.forEach(cloudAccount -> monitorAccountThreadPool.addTask(() -> {
            // The sync time is taken when the task starts, not when it is queued, so accounts that
            // run later in the pool get later timestamps.
            long syncTime = System.currentTimeMillis();
            saveCloudDiskMetrics(cloudAccount, syncTime);
        }));

    }

    private void saveCloudDiskMetrics(CloudAccount cloudAccount, long syncTime) {
        LogUtil.info("{}，云账号:{}", SyncJobType.DISK_METRIC.syncStart(), cloudAccount.getName());
        CloudDiskExample example = new CloudDiskExample();
        example.createCriteria().andAccountIdEqualTo(cloudAccount.getId());
        // Only disks already stored for this account are read, so a disk not yet synced into
        // cloud_disk gets no metrics in this pass.
        List<CloudDisk> cloudDisks = cloudDiskMapper.selectByExample(example);
        ICloudProvider cloudProvider = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
        // Without a provider for the account's plugin name, no disk of this account is processed.
        if (cloudProvider == null) {
            LogUtil.error("CloudProviderManager 获取插件为空，请检查 {}", cloudAccount.getName());
            return;
        }
        cloudDisks.forEach(disk -> {
            // Only disks whose status is in_use, in any letter case, are queried; the rest get
            // just a debug log.
            if ("in_use".equalsIgnoreCase(disk.getStatus())) {
                // A new registry for each disk keeps one disk's samples out of another disk's
                // push.
                final CollectorRegistry registry = new CollectorRegistry();
                GetDiskMetricRequest request = new GetDiskMetricRequest();
                request.setCredential(cloudAccount.getCredential());
                request.setDiskId(disk.getDiskId());
                request.setRegionId(disk.getRegion());
                // The time point is derived from syncTime by MetricUtils; the period is fixed at
                // 10.
                long timePoint = MetricUtils.getPerMetricSyncTimePoint(syncTime);
                request.setTimepoint(timePoint);
                request.setPeriod(10);
                try {
                    F2CDiskMetric f2CDiskMetric = cloudProvider.getF2CDiskMetric(request);
                    if (f2CDiskMetric != null) {
                        // Each DiskMetricName constant is read through a getter named after it: a
                        // constant ABC is read by getABC(). A missing getter skips only that
                        // metric.
                        for (DiskMetricName diskMetricName : DiskMetricName.values()) {
                            String metricName = diskMetricName.name();
                            String methodName = "get" + metricName;
                            Optional<Method> method = MetricUtils.getMethod(f2CDiskMetric, methodName);
                            if (!method.isPresent()) {
                                LogUtil.error("请检查插件中是否有此方法，云账号:{}, diskId:{}, method: {} ", new Object[]{cloudAccount.getName(), f2CDiskMetric.getDiskId(), methodName});
                                continue;
                            }
                            MetricEntity cloudDiskMetric = new MetricEntity();
                            // The value is stored under the enum constant's name, while the
                            // metricName label carries the name from getF2CMetricName().
                            MetricUtils.setMetricValue(method.get().invoke(f2CDiskMetric), metricName, cloudDiskMetric);
                            cloudDiskMetric.setResourceId(disk.getId());
                            cloudDiskMetric.getLabelMap().put("region", disk.getRegion());
                            cloudDiskMetric.getLabelMap().put("zone", disk.getZone());
                            cloudDiskMetric.getLabelMap().put("accountId", cloudAccount.getId());
                            cloudDiskMetric.getLabelMap().put("metricName", diskMetricName.getF2CMetricName().getName());
                            // The date labels are added last with putAll, so any key they share
                            // with the labels above replaces it.
                            cloudDiskMetric.getLabelMap().putAll(MetricUtils.getSyncDate(syncTime));
                            cloudResourceMetricService.saveDisk(cloudDiskMetric, registry);
                        }
                        // The registry is pushed once per disk, after all its metrics are saved. A
                        // null metric object means nothing is saved or pushed for that disk.
                        cloudResourceMetricService.push(disk.getId(), registry);
                    }
                } catch (Exception e) {
                    // Any failure, from the provider call, a reflective call or the push, is
                    // logged, and the loop moves on to the next disk; samples already saved into
                    // this disk's registry are then not pushed.
                    LogUtil.error("保存 cloud_disk_metric 失败，云账号:{}, diskId:{}, 错误:{}", new Object[]{cloudAccount.getName(), disk.getDiskId(), ExceptionUtils.getStackTrace(e)});
                }
            } else {
                if (LogUtil.getLogger().isDebugEnabled()) {
                    LogUtil.getLogger().debug("磁盘{}状态为{}，跳过推送监控", disk.getDiskId(), disk.getStatus());
                }
            }
        });
        LogUtil.info("{}, 云账号:{}", new Object[]{SyncJobType.DISK_METRIC.syncDone(), cloudAccount.getName()});
    }
}
