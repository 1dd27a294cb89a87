/*
 * Holds a task's data string together with the ids of order items it depends on. The constructor
 * reads those ids from the order item's customData JSON under the key "dependencies"; the setters
 * can replace either value afterwards.
 */
package com.bralelor.vm.base.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OrchestrateTaskData {
    /**
     * 当前任务所依赖的订单明细id
     */
    private List<String> dependentOrderItemIds;
    private String data;

    /**
     * The order item must be non-null, because its customData getter is called before any check.
     */
    public OrchestrateTaskData(String data, OrderItemWithBLOBs orderItemWithBLOBs) {
        this.data = data;
        // Null or blank customData, or JSON without the key, leaves dependentOrderItemIds null
        // rather than an empty list.
        if (StringUtils.isNotBlank(orderItemWithBLOBs.getCustomData())) {
            JSONObject customData = JSONObject.parseObject(orderItemWithBLOBs.getCustomData());
            String dependenciesKey = "dependencies";
            if (customData.containsKey(dependenciesKey)) {
                // Example: customData {"dependencies":["a","b"]} gives the list [a, b].
                this.dependentOrderItemIds = customData.getJSONArray(dependenciesKey).toJavaList(String.class);
            }
        }
    }

    public List<String> getDependentOrderItemIds() {
        return dependentOrderItemIds;
    }

    public void setDependentOrderItemIds(List<String> dependentOrderItemIds) {
        this.dependentOrderItemIds = dependentOrderItemIds;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
