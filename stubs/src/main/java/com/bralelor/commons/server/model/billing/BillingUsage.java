package com.bralelor.commons.server.model.billing;

import java.io.Serializable;
import java.math.BigDecimal;

/** Stand-in for the platform's shared library (com.bralelor.commons): one usage line of a billing item. */
public class BillingUsage implements Serializable {
    private String usageType;
    private String usageDescription;
    private BigDecimal usageQuality;
    private Object usageCost;
    private boolean cumulative;

    private static final long serialVersionUID = 1L;

    public String getUsageType() {
        return usageType;
    }

    public void setUsageType(String usageType) {
        this.usageType = usageType;
    }

    public String getUsageDescription() {
        return usageDescription;
    }

    public void setUsageDescription(String usageDescription) {
        this.usageDescription = usageDescription;
    }

    public BigDecimal getUsageQuality() {
        return usageQuality;
    }

    public void setUsageQuality(BigDecimal usageQuality) {
        this.usageQuality = usageQuality;
    }

    public Object getUsageCost() {
        return usageCost;
    }

    public void setUsageCost(Object usageCost) {
        this.usageCost = usageCost;
    }

    public boolean isCumulative() {
        return cumulative;
    }

    public void setCumulative(boolean cumulative) {
        this.cumulative = cumulative;
    }
}
