/*
 * Input for finding a resource pool from a launch configuration, scoped by product, workspace and
 * order item. It has four String fields with getters and setters and no checks.
 */
package com.bralelor.vm.dto.request;

public class GetResourcePoolFromLaunchConfigurationRequest {
    /**
     * Stored as raw text; this class does not parse or validate the configuration.
     */
    private String launchConfiguration;
    private String productId;
    private String workspaceId;
    private String orderItemId;

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    public void setLaunchConfiguration(String launchConfiguration) {
        this.launchConfiguration = launchConfiguration;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
}
