/*
 * Collects datastore metrics for every valid infrastructure cloud account and pushes them per
 * datastore. syncCloudDatastoreMetric queues one task per account on the monitor thread pool, and
 * each task runs a SyncJob that fetches the provider's datastore metrics and hands them to
 * saveCloudDatastoreMetrics. That method handles each fetched metric naming a datastore already
 * stored for the account. It reads every DatastoreMetricName value off the metric by reflection,
 * then scales, labels and registers it into a registry owned by that datastore. Finally it pushes
 * that registry once.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudDatastore;
import com.bralelor.commons.server.base.domain.CloudDatastoreExample;
import com.bralelor.commons.server.base.mapper.CloudDatastoreMapper;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.DatastoreMetricName;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;
import com.bralelor.commons.server.utils.MetricUtils;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CDatastoreMetric;
import com.bralelor.sdk.model.GetMetricsRequest;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudDatastoreMetricService {
    @Resource
    private CloudResourceMetricService cloudResourceMetricService;

    @Resource
    private CloudDatastoreMapper cloudDatastoreMapper;

    @Resource
    private CloudAccountService cloudAccountService;

    @Resource
    private CommonThreadPool monitorAccountThreadPool;

    @Resource
    private CloudProviderManager cloudProviderManager;

    public void syncCloudDatastoreMetric() {
        List<CloudAccountDTO> cloudAccounts = cloudAccountService.selectAccountsByStatus(PluginConstants.Type.infrastructure, CloudAccountConstants.Status.VALID);
        // Each account gets its own task, SyncJob and request object.
        cloudAccounts.forEach(cloudAccount -> monitorAccountThreadPool.addTask(() -> {
            GetMetricsRequest request = new GetMetricsRequest();
            SyncJob
                    .build(cloudProviderManager, cloudAccount)
                    .runWithRequest(request, ICloudProvider::getF2CDatastoreMetrics, this::saveCloudDatastoreMetrics, SyncJobType.DATASTORE_METRIC);
        }));
    }

    @SuppressWarnings("DuplicatedCode")
    private void saveCloudDatastoreMetrics(CloudAccount cloudAccount, List<F2CDatastoreMetric> f2CDatastoreMetrics, Long lastSyncTimestamp) {
        // One example object is reused for every metric; the clear() at the top of each iteration
        // drops the previous criteria so conditions do not pile up.
        CloudDatastoreExample example = new CloudDatastoreExample();
        Optional.ofNullable(f2CDatastoreMetrics).orElse(new ArrayList<>()).forEach(metric -> {
            example.clear();
            example.createCriteria().andAccountIdEqualTo(cloudAccount.getId()).andDatastoreNameEqualTo(metric.getDatastoreName());
            List<CloudDatastore> cloudDatastores = cloudDatastoreMapper.selectByExample(example);
            // Metrics for a datastore name not stored under this account are skipped; when several
            // rows share the name, only the first is used.
            if (CollectionUtils.isEmpty(cloudDatastores)) {
                return;
            }

            CloudDatastore cloudDatastore = cloudDatastores.get(0);
            CollectorRegistry registry = new CollectorRegistry();
            Arrays.stream(DatastoreMetricName.values()).forEach(datastoreMetricName -> {
                String metricName = datastoreMetricName.name();
                // The getter name is built from the enum constant, so each DatastoreMetricName
                // constant needs a matching getDataStore method on the plugin's metric class; a
                // missing one is logged and only that metric is skipped.
                String methodName = "getDataStore" + metricName;
                // 获取方法
                Optional<Method> method = MetricUtils.getMethod(metric, methodName);
                if (!method.isPresent()) {
                    LogUtil.error("请检查插件中是否有此方法，云账号:{}, datastoreId:{}, method: {} ", ArrayUtils.toArray(cloudAccount.getName(), metric.getDatastoreName(), methodName));
                    return;
                }
                MetricEntity cloudDatastoreMetric = new MetricEntity();
                try {
                    Object metricValue = method.get().invoke(metric);

                    // A null value becomes 0.0; any other value goes through toString into Double,
                    // and a non-numeric string throws NumberFormatException, which the catch below
                    // logs.
                    Double realValue = Optional.ofNullable(metricValue)
                            .map(value -> Double.valueOf(metricValue.toString()))
                            .orElse(0.0);
                    switch (datastoreMetricName) {
                        case FreeSize:
                            // FreeSize and TotalSpace are divided by 1024 three times, SpaceUsed
                            // and Provisioned twice; for a raw 2147483648, FreeSize becomes 2.0
                            // and SpaceUsed becomes 2048.0.
                            MetricUtils.setMetricValue(realValue / 1024 / 1024 / 1024, metricName, cloudDatastoreMetric);
                            break;
                        case SpaceUsed:
                            MetricUtils.setMetricValue(realValue / 1024 / 1024, metricName, cloudDatastoreMetric);
                            break;
                        case TotalSpace:
                            MetricUtils.setMetricValue(realValue / 1024 / 1024 / 1024, metricName, cloudDatastoreMetric);
                            break;
                        case Provisioned:
                            MetricUtils.setMetricValue(realValue / 1024 / 1024, metricName, cloudDatastoreMetric);
                            break;
                        default:
                            MetricUtils.setMetricValue(realValue, metricName, cloudDatastoreMetric);
                    }
                } catch (Exception e) {
                    LogUtil.error("设置存储器监控值失败:", e);
                }
                // Keyed by the stored datastore's ID, not by the provider's datastore name.
                cloudDatastoreMetric.setResourceId(cloudDatastore.getId());
                cloudDatastoreMetric.getLabelMap().put("region", cloudDatastore.getRegion());
                cloudDatastoreMetric.getLabelMap().put("zone", cloudDatastore.getZone());
                cloudDatastoreMetric.getLabelMap().put("accountId", cloudAccount.getId());
                cloudDatastoreMetric.getLabelMap().put("metricName", datastoreMetricName.getF2CMetricName().getName());
                cloudDatastoreMetric.getLabelMap().putAll(MetricUtils.getSyncDate(lastSyncTimestamp));
                // saveDatastore runs the entity's metric name through DatastoreMetricName.valueOf
                // before registering, so that name has to be one of the enum's constant names.
                cloudResourceMetricService.saveDatastore(cloudDatastoreMetric, registry);
            });
            try {
                // One push per datastore after all its metrics are registered; an IOException is
                // only logged, so the remaining datastores are still processed.
                cloudResourceMetricService.push(cloudDatastore.getId(), registry);
            } catch (IOException e) {
                LogUtil.error("push datastore metric error:", e);
            }
        });
    }
}
