/*
 * Attaches a tag key to a resource pool id in a serializable bean with an Integer key. The String
 * setters trim surrounding whitespace and keep null, and the id setter stores its value as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ResourcePoolTagMapping implements Serializable {
    private Integer id;

    private String resourcePoolId;

    private String tagKey;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId == null ? null : resourcePoolId.trim();
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey == null ? null : tagKey.trim();
    }
}
