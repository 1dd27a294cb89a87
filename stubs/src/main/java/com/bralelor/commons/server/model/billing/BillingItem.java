package com.bralelor.commons.server.model.billing;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the platform's shared library (com.bralelor.commons): one charge of a resource for a billing period. */
public class BillingItem implements Serializable {
    private String organizationId;
    private String workspaceId;
    private BillingResource billingResource;
    private String billingRollupType;
    private Long billingTime;
    private List<BillingUsage> billingUsages;
    private List<BillingTag> billingTags;

    private static final long serialVersionUID = 1L;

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

    public BillingResource getBillingResource() {
        return billingResource;
    }

    public void setBillingResource(BillingResource billingResource) {
        this.billingResource = billingResource;
    }

    public String getBillingRollupType() {
        return billingRollupType;
    }

    public void setBillingRollupType(String billingRollupType) {
        this.billingRollupType = billingRollupType;
    }

    public Long getBillingTime() {
        return billingTime;
    }

    public void setBillingTime(Long billingTime) {
        this.billingTime = billingTime;
    }

    public List<BillingUsage> getBillingUsages() {
        return billingUsages;
    }

    public void setBillingUsages(List<BillingUsage> billingUsages) {
        this.billingUsages = billingUsages;
    }

    public List<BillingTag> getBillingTags() {
        return billingTags;
    }

    public void setBillingTags(List<BillingTag> billingTags) {
        this.billingTags = billingTags;
    }
}
