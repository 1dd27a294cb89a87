package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): asks for the events of some levels within a time window. */
public class GetEventsRequest extends Request {
    private String[] eventLevels;
    private Long startTimeInMills;
    private Long endTimeInMills;

    public String[] getEventLevels() {
        return eventLevels;
    }

    public void setEventLevels(String[] eventLevels) {
        this.eventLevels = eventLevels;
    }

    public Long getStartTimeInMills() {
        return startTimeInMills;
    }

    public void setStartTimeInMills(Long startTimeInMills) {
        this.startTimeInMills = startTimeInMills;
    }

    public Long getEndTimeInMills() {
        return endTimeInMills;
    }

    public void setEndTimeInMills(Long endTimeInMills) {
        this.endTimeInMills = endTimeInMills;
    }
}
