package com.bralelor.commons.server.service.pushgateway;

import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;
import com.bralelor.commons.utils.LogUtil;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the metrics push gateway. Each metric becomes
 * a labelled gauge of the caller's registry; a push keeps the registry's samples in memory (latest push per
 * resource) and logs them.
 */
public class CloudResourceMetricPusher {

    private final Map<String, List<Collector.MetricFamilySamples>> pushed = new ConcurrentHashMap<>();

    public void registry(MetricEntity metric, CollectorRegistry registry) {
        Map<String, String> labels = metric.getLabelMap();
        String[] names = labels.keySet().toArray(new String[0]);
        // Prometheus refuses null label values
        String[] values = labels.values().stream().map(v -> v == null ? "" : v).toArray(String[]::new);
        Gauge gauge = Gauge.build().name(metric.getMetricName()).help(metric.getMetricName()).labelNames(names).register(registry);
        if (metric.getValue() != null) {
            gauge.labels(values).set(Double.parseDouble(metric.getValue()));
        }
    }

    public void push(String resourceId, CollectorRegistry registry) throws IOException {
        List<Collector.MetricFamilySamples> samples = Collections.list(registry.metricFamilySamples());
        pushed.put(resourceId, samples);
        samples.forEach(family -> family.samples.forEach(sample ->
                LogUtil.info("metric pushed, resource {}: {}{}={}", resourceId, sample.name, sample.labelValues, sample.value)));
    }

    /** What was last pushed for the resource (null if nothing was). */
    public List<Collector.MetricFamilySamples> getPushed(String resourceId) {
        return pushed.get(resourceId);
    }
}
