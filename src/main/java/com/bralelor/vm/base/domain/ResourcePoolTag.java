/*
 * Holds a resource pool tag as a serializable bean: a key, a value, a parent reference and an
 * Integer index. String setters trim surrounding whitespace and keep null; the index is stored as
 * given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ResourcePoolTag implements Serializable {
    private String id;

    private String tagKey;

    private String tagValue;

    /**
     * A String that may be null. ResourcePoolTagExample can select rows where it is null or where
     * it equals a given value.
     */
    private String parent;

    private Integer index;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey == null ? null : tagKey.trim();
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue == null ? null : tagValue.trim();
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent == null ? null : parent.trim();
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
