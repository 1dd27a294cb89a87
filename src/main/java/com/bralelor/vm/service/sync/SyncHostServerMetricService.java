/*
 * Collects performance metrics for the hosts and virtual machines of each valid infrastructure
 * cloud account. It caches the metrics for pushing and writes the latest CPU and memory usage back
 * to cloud_host and cloud_server. syncHostServerMetric submits one pool task per account; the task
 * runs a SyncJob against the account's plugin, then calls push and finally close on the shared
 * metric cache service. Each metric list reaches saveHostServerMetrics, which routes host entries
 * to syncHostMetric and VM entries to syncServerMetric. Both read values through a reflected
 * getter named after each metric enum constant.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudHostExample;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudHostMapper;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.server.constants.HostMetricName;
import com.bralelor.commons.server.constants.PluginConstants;
import com.bralelor.commons.server.constants.ServerMetricName;
import com.bralelor.commons.server.model.CloudAccountDTO;
import com.bralelor.commons.server.service.CloudAccountService;
import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;
import com.bralelor.commons.server.utils.MetricUtils;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CEntityPerfMetric;
import com.bralelor.sdk.model.F2CEntityType;
import com.bralelor.sdk.model.GetMetricsRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import static org.apache.commons.lang3.ArrayUtils.toArray;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncHostServerMetricService {

    /**
     * Holds the MetricEntity objects added through saveHost and saveServer until push. close is
     * called at the end of every account task that found a plugin.
     */
    @Resource
    private CloudResourceMetricCacheService cloudResourceMetricCacheService;

    @Resource
    private CloudServerMapper cloudServerMapper;

    @Resource
    private CloudAccountService cloudAccountService;

    @Resource
    private CommonThreadPool monitorAccountThreadPool;

    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudHostMapper cloudHostMapper;


    /**
     * 同步云服务器、宿主机的监控
     */
    public void syncHostServerMetric() {
        List<CloudAccountDTO> cloudAccounts = cloudAccountService.selectAccountsByStatus(PluginConstants.Type.infrastructure, CloudAccountConstants.Status.VALID);
        // Taken once before any task runs, so on the aggregated path every account derives its
        // time point from the same moment.
        long syncTime = System.currentTimeMillis();

        cloudAccounts.forEach(cloudAccount -> {
            // Only the SyncJob and push steps are inside try blocks; the host query and plugin
            // lookup before them are not.
            monitorAccountThreadPool.addTask(() -> {
                // 查询云账号下的宿主机
                CloudHostExample example = new CloudHostExample();
                example.createCriteria().andAccountIdEqualTo(cloudAccount.getId());
                // The host list is used only on the per-host path; the aggregated path ignores it.
                List<CloudHost> cloudHosts = cloudHostMapper.selectByExample(example);
                // One request is reused for all hosts of the account, with each iteration
                // overwriting its hosts and time point.
                GetMetricsRequest request = new GetMetricsRequest();
                ICloudProvider cloudProvider = cloudProviderManager.getCloudProvider(cloudAccount.getPluginName());
                // Without a plugin the account is only logged: no metrics are collected and the
                // cache is neither pushed nor closed.
                if (cloudProvider == null) {
                    LogUtil.error("CloudProviderManager 获取插件为空，请检查 {}", cloudAccount.getName());
                } else if (cloudProvider.isSupportGetMetricByHost()) {
                    // 按宿主机逐个采集监控数据
                    try {
                        cloudHosts.forEach(host -> {
                            LogUtil.info("云账号 {}, 宿主机 {} 的监控数据同步开始", cloudAccount.getName(), host.getHostId());
                            // Each call is limited to this one host id, with the per-request
                            // metric limit set to 64 and the current time as the time point.
                            request.setHosts(ArrayUtils.toArray(host.getHostId()));
                            request.setMeticLimitOneRequest(64);
                            request.setTimepoint(System.currentTimeMillis());
                            SyncJob.build(cloudProviderManager, cloudAccount).runWithRequest(request, ICloudProvider::getF2CPerfMetricList,
                                    (account, metrics, timepoint) -> saveHostServerMetrics(account, metrics, timepoint), SyncJobType.HOST_SERVER_METRIC);
                            LogUtil.info("云账号 {}, 宿主机 {} 的监控数据同步结束", cloudAccount.getName(), host.getHostId());
                        });
                        // push runs once after all hosts, not once per host. If a host's job
                        // throws, the remaining hosts are skipped and push is not reached, but
                        // close still runs.
                        cloudResourceMetricCacheService.push();
                    } catch (Exception e) {
                        LogUtil.error("push host metric error:", e);
                    } finally {
                        cloudResourceMetricCacheService.close();
                    }
                } else {
                    // 按同步时间点整体采集监控数据
                    try {
                        // One job covers the whole account, using a time point that MetricUtils
                        // derives from the shared syncTime and a period of 2.
                        request.setTimepoint(MetricUtils.getPerMetricSyncTimePoint(syncTime));
                        request.setPeriod(2);
                        SyncJob.build(cloudProviderManager, cloudAccount).runWithRequest(request, ICloudProvider::getF2CPerfMetricList,
                                (account, metrics, timepoint) -> saveHostServerMetrics(account, metrics, timepoint), SyncJobType.HOST_SERVER_METRIC);
                        cloudResourceMetricCacheService.push();
                    } catch (Exception e) {
                        LogUtil.error("push host metric error:", e);
                    } finally {
                        cloudResourceMetricCacheService.close();
                    }
                }
            });
        });
    }

    /**
     * Entries of any entity type other than host or virtual machine are ignored. The timestamp the
     * job passes is forwarded unchanged as syncTime and ends up in the date labels.
     */
    private void saveHostServerMetrics(CloudAccount cloudAccount, List<F2CEntityPerfMetric> f2CEntityPerfMetrics, Long lastSyncTimestamp) {
        Optional.ofNullable(f2CEntityPerfMetrics).orElse(new ArrayList<>()).forEach(metric -> {
            F2CEntityType entityType = metric.getEntityType();
            switch (entityType) {
                case HOSTSYSTEM:
                    syncHostMetric(cloudAccount, metric, lastSyncTimestamp);
                    break;
                case VIRTUALMACHINE:
                    syncServerMetric(cloudAccount, metric, lastSyncTimestamp);
                    break;
            }
        });
    }

    /**
     * 同步宿主机监控
     *
     * @param cloudAccount
     * @param metric
     */
    private void syncHostMetric(CloudAccount cloudAccount, F2CEntityPerfMetric metric, long syncTime) {
        CloudHostExample example = new CloudHostExample();
        // Hosts are matched by account id and host name, and only the first match is used. With no
        // match, the whole metric entry is dropped.
        example.createCriteria().andAccountIdEqualTo(cloudAccount.getId()).andHostNameEqualTo(metric.getHostName());
        List<CloudHost> cloudHosts = cloudHostMapper.selectByExample(example);
        if (!CollectionUtils.isEmpty(cloudHosts)) {
            CloudHost cloudHost = cloudHosts.get(0);
            // updateHost carries only the id and the usage values, so the selective update below
            // leaves every other column alone. A usage value never set keeps its stored value.
            CloudHost updateHost = new CloudHost();
            updateHost.setId(cloudHost.getId());
            Stream.of(HostMetricName.values()).forEach(hostMetricName -> {
                String metricName = hostMetricName.name();
                // A HostMetricName constant CpuUsage becomes getCpuUsage. A missing getter only
                // skips that one metric.
                String methodName = "get" + metricName;
                Optional<Method> method = MetricUtils.getMethod(metric, methodName);
                if (!method.isPresent()) {
                    // 插件的 F2CEntityPerfMetric 没有对应的方法
                    LogUtil.error("请检查插件中是否有此方法，云账号:{}, hostId:{}, method: {} ", toArray(cloudAccount.getName(), metric.getCloudUniqueId(), methodName));
                    return;
                }

                MetricEntity cloudHostMetric = new MetricEntity();
                try {
                    // A failed invoke or conversion is logged, and the entity is still labelled
                    // and cached with whatever value it holds.
                    MetricUtils.setMetricValue(method.get().invoke(metric), metricName, cloudHostMetric);
                } catch (Exception e) {
                    LogUtil.error("设置宿主机监控值失败:", e);
                }
                // The two usage metrics are also copied onto the host row, matched
                // case-insensitively against the enum name.
                if (StringUtils.equalsIgnoreCase("CpuUsage", metricName)) {
                    updateHost.setCpuUsage(cloudHostMetric.getValue());
                }
                if (StringUtils.equalsIgnoreCase("MemoryUsage", metricName)) {
                    updateHost.setMemoryUsage(cloudHostMetric.getValue());
                }
                cloudHostMetric.setResourceId(cloudHost.getId());
                cloudHostMetric.getLabelMap().put("region", cloudHost.getRegion());
                cloudHostMetric.getLabelMap().put("zone", cloudHost.getZone());
                cloudHostMetric.getLabelMap().put("accountId", cloudAccount.getId());
                cloudHostMetric.getLabelMap().put("metricName", hostMetricName.getF2CMetricName().getName());
                // Beside region, zone, account and the provider metric name, getSyncDate adds
                // labels derived from syncTime.
                cloudHostMetric.getLabelMap().putAll(MetricUtils.getSyncDate(syncTime));
                cloudResourceMetricCacheService.saveHost(cloudHostMetric);
            });

            LogUtil.info("更新宿主机CPU和内存使用率，主机ID:{}, CPU使用率:{}, 内存使用率: {} ", toArray(updateHost.getId(), updateHost.getCpuUsage(), updateHost.getMemoryUsage()));
            // Runs once per host, after every metric name has been tried.
            cloudHostMapper.updateByPrimaryKeySelective(updateHost);
        }
    }

    /**
     * 同步云服务器监控
     *
     * @param cloudAccount
     * @param metric
     */
    private void syncServerMetric(CloudAccount cloudAccount, F2CEntityPerfMetric metric, long syncTime) {
        CloudServerExample example = new CloudServerExample();
        // VMs are matched by account id and instance UUID against the metric's cloud unique id,
        // and every matching row is handled, not only the first.
        example.createCriteria().andAccountIdEqualTo(cloudAccount.getId()).andInstanceUuidEqualTo(metric.getCloudUniqueId());
        List<CloudServer> cloudServers = cloudServerMapper.selectByExample(example);
        cloudServers.forEach(server -> {
            // Only servers whose status is Running, in any letter case, get cached metrics and a
            // usage update. Others are logged at debug level and left unchanged.
            if ("Running".equalsIgnoreCase(server.getInstanceStatus())) {
                CloudServer cloudServer = new CloudServer();
                // As with hosts, only the id and the usage values are set, so the selective update
                // touches nothing else.
                cloudServer.setId(server.getId());
                Stream.of(ServerMetricName.values()).forEach(serverMetricName -> {
                    String metricName = serverMetricName.name();
                    String methodName = "get" + metricName;
                    Optional<Method> method = MetricUtils.getMethod(metric, methodName);
                    if (!method.isPresent()) {
                        LogUtil.error("请检查插件中是否有此方法，云账号:{}, serverId:{}, method: {} ", toArray(cloudAccount.getName(), metric.getCloudUniqueId(), methodName));
                        return;
                    }
                    MetricEntity metricEntity = new MetricEntity();
                    try {
                        // As for hosts, a failed read is logged and the entity is still cached.
                        MetricUtils.setMetricValue(method.get().invoke(metric), metricName, metricEntity);
                    } catch (Exception e) {
                        LogUtil.error("设置虚拟机监控值失败:", ExceptionUtils.getStackTrace(e));
                    }
                    if (StringUtils.equalsIgnoreCase("CpuUsage", metricName)) {
                        cloudServer.setCpuUsage(metricEntity.getValue());
                    }
                    if (StringUtils.equalsIgnoreCase("MemoryUsage", metricName)) {
                        cloudServer.setMemoryUsage(metricEntity.getValue());
                    }
                    metricEntity.setResourceId(server.getId());
                    metricEntity.getLabelMap().put("region", server.getRegion());
                    metricEntity.getLabelMap().put("zone", server.getZone());
                    metricEntity.getLabelMap().put("accountId", cloudAccount.getId());
                    metricEntity.getLabelMap().put("metricName", serverMetricName.getF2CMetricName().getName());
                    metricEntity.getLabelMap().putAll(MetricUtils.getSyncDate(syncTime));
                    cloudResourceMetricCacheService.saveServer(metricEntity);
                });

                LogUtil.info("更新虚拟机CPU和内存使用率，主机ID:{}, CPU使用率:{}, 内存使用率: {} ", toArray(cloudServer.getId(), cloudServer.getCpuUsage(), cloudServer.getMemoryUsage()));
                // Writes the CPU and memory usage gathered for this one server after all its
                // metrics are cached.
                cloudServerMapper.updateByPrimaryKeySelective(cloudServer);
            } else {
                if (LogUtil.getLogger().isDebugEnabled()) {
                    LogUtil.getLogger().debug("虚拟机{}状态为{}，跳过推送监控", server.getId(), server.getInstanceStatus());
                }
            }
        });
    }
}
