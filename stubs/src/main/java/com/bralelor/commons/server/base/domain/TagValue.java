package com.bralelor.commons.server.base.domain;

import java.io.Serializable;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a value of a tag key (row of table
 * tag_value).
 */
public class TagValue implements Serializable {
    private String id;
    private String tagKey;
    private String tagValue;
    private String tagValueAlias;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public String getTagValueAlias() {
        return tagValueAlias;
    }

    public void setTagValueAlias(String tagValueAlias) {
        this.tagValueAlias = tagValueAlias;
    }
}
