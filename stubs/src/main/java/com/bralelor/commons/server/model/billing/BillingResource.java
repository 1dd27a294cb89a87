package com.bralelor.commons.server.model.billing;

import java.io.Serializable;

/** Stand-in for the platform's shared library (com.bralelor.commons): the resource a billing item is for (its id and type). */
public class BillingResource implements Serializable {
    private String resourceId;
    private String resourceType;

    private static final long serialVersionUID = 1L;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }
}
