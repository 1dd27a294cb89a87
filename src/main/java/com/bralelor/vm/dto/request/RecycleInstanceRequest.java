/*
 * Names the cloud servers to recycle by id, with a description and a start time for the order;
 * nothing here checks that the id list is non-null or non-empty.
 */
package com.bralelor.vm.dto.request;

import java.util.List;

/**
 * Cloud servers to recycle, with the order description and start time.
 */
public class RecycleInstanceRequest {

    /**
     * Stored by reference; duplicate ids are not removed here.
     */
    private List<String> ids;
    private String description;
    private Long startTime;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
