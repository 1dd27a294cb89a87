package com.bralelor.commons.server.model;

import java.io.Serializable;
import java.math.BigDecimal;

/** Stand-in for the platform's shared library (com.bralelor.commons): one point of a dashboard chart: series (groupName), x label (label) and count (value). */
public class ChartData implements Serializable {
    private String groupName;
    private String label;
    private BigDecimal value;

    private static final long serialVersionUID = 1L;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
