/*
 * Stateless counterpart of the caching metric service: callers own the CollectorRegistry. Each
 * save method rewrites the entity's metric name from its enum constant to the mapped name and
 * registers it straight into that registry. push sends one filled registry for one resource.
 * Nothing is buffered or deduplicated here, so registering the same name twice into one registry
 * is not guarded in this class.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.server.constants.DatastoreMetricName;
import com.bralelor.commons.server.constants.DiskMetricName;
import com.bralelor.commons.server.constants.HostMetricName;
import com.bralelor.commons.server.constants.ServerMetricName;
import com.bralelor.commons.server.service.pushgateway.CloudResourceMetricPusher;
import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class CloudResourceMetricService {
    @Resource
    private CloudResourceMetricPusher cloudResourceMetricPusher;

    void saveServer(MetricEntity metric, CollectorRegistry registry) {
        // valueOf fails with IllegalArgumentException for a name outside ServerMetricName, before
        // anything is registered; the other three save methods behave the same with their own
        // enum.
        metric.setMetricName((ServerMetricName.valueOf(metric.getMetricName())).getF2CMetricName().getName());
        cloudResourceMetricPusher.registry(metric, registry);
    }

    void saveHost(MetricEntity metric, CollectorRegistry registry) {
        metric.setMetricName(HostMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        cloudResourceMetricPusher.registry(metric, registry);
    }

    void saveDisk(MetricEntity metric, CollectorRegistry registry) {
        metric.setMetricName(DiskMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        cloudResourceMetricPusher.registry(metric, registry);
    }

    void saveDatastore(MetricEntity metric, CollectorRegistry registry) {
        metric.setMetricName(DatastoreMetricName.valueOf(metric.getMetricName()).getF2CMetricName().getName());
        cloudResourceMetricPusher.registry(metric, registry);
    }

    public void push(String resourceId, CollectorRegistry registry) throws IOException {
        cloudResourceMetricPusher.push(resourceId, registry);
    }
}
