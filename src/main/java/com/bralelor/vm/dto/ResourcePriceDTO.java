/*
 * Price record for one running server, with the organization and workspace the price belongs to.
 */
package com.bralelor.vm.dto;

import java.math.BigDecimal;

/**
 * Hourly price of one running cloud server (id is the cloud_server id).
 */
public class ResourcePriceDTO {

    /**
     * Read back through both getId and getResourceId. There is no separate resourceId field, so
     * setting id changes both.
     */
    private String id;
    private String organizationId;
    private String workspaceId;
    /**
     * BigDecimal keeps the price exact when it is summed over many hours. For example, 0.1 times 3
     * gives exactly 0.3.
     */
    private BigDecimal price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id again, under the name the billing resource it is copied into takes it. */
    public String getResourceId() {
        return id;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
