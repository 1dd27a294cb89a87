/*
 * Buffers metric entities per calling thread, keyed by resource ID, and pushes them in one batch.
 * Each save method first rewrites the entity's metric name from its enum constant to the mapped
 * name. It then adds the entity unless the same resource already holds one with that name. push
 * builds one CollectorRegistry per resource, sends it through the pusher and empties this thread's
 * buffer. close drops the thread's buffer entirely, so a pooled thread should call it when its
 * batch is done.
 */
package com.bralelor.vm.service.sync;

import com.alibaba.fastjson.JSON;
import com.bralelor.commons.server.constants.DatastoreMetricName;
import com.bralelor.commons.server.constants.DiskMetricName;
import com.bralelor.commons.server.constants.HostMetricName;
import com.bralelor.commons.server.constants.ServerMetricName;
import com.bralelor.commons.server.service.pushgateway.CloudResourceMetricPusher;
import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;
import com.bralelor.commons.utils.LogUtil;

import io.prometheus.client.CollectorRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class CloudResourceMetricCacheService implements Closeable {

    @Resource
    private CloudResourceMetricPusher cloudResourceMetricPusher;

    /**
     * Per-thread, so concurrent sync tasks never see each other's pending metrics; each resource
     * ID maps to a list holding at most one entity per metric name.
     */
    private ThreadLocal<Map<String, List<MetricEntity>>> metricMap = ThreadLocal.withInitial(HashMap::new);

    private void addMetricEntity(MetricEntity metricEntity) {
        Map<String, List<MetricEntity>> metricMap = this.metricMap.get();
        // The check compares the already-rewritten name, so the first entity saved for a resource
        // and name wins and later ones are dropped without notice.
        List<MetricEntity> metricEntities = metricMap.computeIfAbsent(metricEntity.getResourceId(), k -> new ArrayList<>());
        List<String> collect = metricEntities.stream().map(MetricEntity::getMetricName).collect(Collectors.toList());
        if (!collect.contains(metricEntity.getMetricName())) {
            metricEntities.add(metricEntity);
        }
    }

    void saveServer(MetricEntity metric) {
        // valueOf throws IllegalArgumentException when the incoming name is not a ServerMetricName
        // constant, and the entity is then never buffered; the other save methods do the same with
        // their own enum.
        metric.setMetricName(ServerMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        addMetricEntity(metric);
    }

    void saveHost(MetricEntity metric) {
        metric.setMetricName(HostMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        addMetricEntity(metric);
    }

    void saveDisk(MetricEntity metric) {
        metric.setMetricName(DiskMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        addMetricEntity(metric);
    }

    void saveDatastore(MetricEntity metric) {
        metric.setMetricName(DatastoreMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        addMetricEntity(metric);
    }

    public void push() throws IOException {
        Map<String, List<MetricEntity>> metricMap = this.metricMap.get();
        LogUtil.debug("上传监控数据, map大小:" + metricMap.size());
        Set<String> logHelper = new HashSet<>();
        for (String resourceId : metricMap.keySet()) {
            List<MetricEntity> metricEntities = metricMap.get(resourceId);
            CollectorRegistry registry = new CollectorRegistry();
            for (MetricEntity metricEntity : metricEntities) {
                logHelper.add(metricEntity.getResourceId());
                cloudResourceMetricPusher.registry(metricEntity, registry);
            }
            cloudResourceMetricPusher.push(resourceId, registry);
        }
        LogUtil.debug("监控数据视图:" + JSON.toJSONString(logHelper));
        // The buffer is cleared only after every resource has been pushed; an IOException from any
        // push leaves all entries in place for this thread.
        metricMap.clear();
    }

    @Override
    public void close() {
        metricMap.remove();
    }
}
