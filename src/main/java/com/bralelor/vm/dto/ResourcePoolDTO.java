/*
 * Extends ResourcePool with a platform name, a tag list and grant ids, all stored as given.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.ResourcePool;

import java.util.List;

/**
 * A resource pool with its platform and tag filter (search) and the organization / workspace ids
 * it is granted to (sourceIds; empty means granted to all).
 */
public class ResourcePoolDTO extends ResourcePool {

    private String platform;
    private List<String> tags;
    /**
     * An empty list means granted to all, so clearing the list widens access rather than removing
     * it.
     */
    private List<String> sourceIds;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(List<String> sourceIds) {
        this.sourceIds = sourceIds;
    }
}
