package com.bralelor.commons.server.utils;

import com.bralelor.commons.server.service.pushgateway.domain.MetricEntity;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ReflectionUtils;

/** Stand-in for the platform's shared library (com.bralelor.commons): helpers of the metric and event sync. */
public class MetricUtils {

    /** The sync time cut down to its whole minute: the time point metrics are asked for. */
    public static Long getPerMetricSyncTimePoint(long syncTime) {
        return syncTime - syncTime % 60000;
    }

    /** Date labels of a metric: syncDate (yyyy-MM-dd) and syncTime (HH:mm:ss). */
    public static Map<String, String> getSyncDate(Long syncTime) {
        Date date = new Date(syncTime);
        Map<String, String> labels = new HashMap<>();
        labels.put("syncDate", new SimpleDateFormat("yyyy-MM-dd").format(date));
        labels.put("syncTime", new SimpleDateFormat("HH:mm:ss").format(date));
        return labels;
    }

    /** Stamps a synced row (its lastSyncTimestamp property, where it has one) with the sync run's time. */
    public static void fillSyncDate(Long syncTime, Object target) {
        BeanWrapper wrapper = new BeanWrapperImpl(target);
        if (wrapper.isWritableProperty("lastSyncTimestamp")) {
            wrapper.setPropertyValue("lastSyncTimestamp", syncTime);
        }
    }

    /** The public no-argument method of that name, if the object has one. */
    public static Optional<Method> getMethod(Object target, String methodName) {
        return Optional.ofNullable(ReflectionUtils.findMethod(target.getClass(), methodName));
    }

    /** Names the entity after the metric and stores the value as text (numbers rounded to two decimals). */
    public static void setMetricValue(Object value, String metricName, MetricEntity metric) {
        metric.setMetricName(metricName);
        if (value instanceof Number) {
            metric.setValue(new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString());
        } else if (value != null) {
            metric.setValue(value.toString());
        }
    }
}
