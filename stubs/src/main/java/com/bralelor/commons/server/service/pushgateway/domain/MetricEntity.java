package com.bralelor.commons.server.service.pushgateway.domain;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's shared library (com.bralelor.commons): one metric value of a resource, with its labels. */
public class MetricEntity {
    private String resourceId;
    private String metricName;
    private String value;
    private final Map<String, String> labelMap = new HashMap<>();

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getLabelMap() {
        return labelMap;
    }
}
