package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): deletes a machine; customData is the order's launch configuration as JSON. */
public class TerminateInstanceRequest extends InstanceRequest {
    private String customData;

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
