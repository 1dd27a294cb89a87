/*
 * Adds three text fields, details, customData and tags, to everything OrderItem holds. Their
 * setters trim and keep null, like the inherited ones.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrderItemWithBLOBs extends OrderItem implements Serializable {
    private String details;

    private String customData;

    private String tags;

    /**
     * This is its own version id, separate from the one OrderItem declares.
     */
    private static final long serialVersionUID = 1L;

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details == null ? null : details.trim();
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData == null ? null : customData.trim();
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags == null ? null : tags.trim();
    }
}
