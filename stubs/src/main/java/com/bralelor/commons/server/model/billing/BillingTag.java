package com.bralelor.commons.server.model.billing;

import java.io.Serializable;

/** Stand-in for the platform's shared library (com.bralelor.commons): a tag of a billed resource. */
public class BillingTag implements Serializable {
    private String tagKey;
    private String tagValueId;
    private String tagMappingId;

    private static final long serialVersionUID = 1L;

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagValueId() {
        return tagValueId;
    }

    public void setTagValueId(String tagValueId) {
        this.tagValueId = tagValueId;
    }

    public String getTagMappingId() {
        return tagMappingId;
    }

    public void setTagMappingId(String tagMappingId) {
        this.tagMappingId = tagMappingId;
    }
}
