package com.bralelor.commons.server.model;

import com.bralelor.commons.server.base.domain.TagValue;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the platform's shared library (com.bralelor.commons): a tag with its values. */
public class TagDTO implements Serializable {
    private String tagKey;
    private String tagAlias;
    private String tagType;
    private List<TagValue> tagValues;

    private static final long serialVersionUID = 1L;

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagAlias() {
        return tagAlias;
    }

    public void setTagAlias(String tagAlias) {
        this.tagAlias = tagAlias;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public List<TagValue> getTagValues() {
        return tagValues;
    }

    public void setTagValues(List<TagValue> tagValues) {
        this.tagValues = tagValues;
    }
}
