/*
 * Carries a service ID and a group-by key together with a fastjson JSONObject of properties that
 * also holds both keys.
 */
package com.bralelor.vm.dto;

import com.alibaba.fastjson.JSONObject;

public class VmFlowDataDTO {

    private String _serviceId;
    private String _groupBy;

    private JSONObject properties;

    public VmFlowDataDTO(String _serviceId, String _groupBy, JSONObject other) {
        this._serviceId = _serviceId;
        this._groupBy = _groupBy;
        this.properties =  other;
        // The given object is written to, not copied, so the caller's JSONObject gains the
        // _serviceId and _groupBy entries. A null object fails here with NullPointerException.
        properties.put("_serviceId",_serviceId);
        properties.put("_groupBy", _groupBy);
    }

    public String get_serviceId() {
        return _serviceId;
    }

    /**
     * Updates only the field; the _serviceId entry in properties keeps the constructor's value,
     * and set_groupBy behaves the same way.
     */
    public void set_serviceId(String _serviceId) {
        this._serviceId = _serviceId;
    }

    public String get_groupBy() {
        return _groupBy;
    }

    public void set_groupBy(String _groupBy) {
        this._groupBy = _groupBy;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }
}
