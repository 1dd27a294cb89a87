package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): asks for host, machine or datastore metrics at a time point. */
public class GetMetricsRequest extends Request {
    private String[] hosts;
    private Integer meticLimitOneRequest;
    private Long timepoint;
    private Integer period;

    public String[] getHosts() {
        return hosts;
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    public Integer getMeticLimitOneRequest() {
        return meticLimitOneRequest;
    }

    public void setMeticLimitOneRequest(Integer meticLimitOneRequest) {
        this.meticLimitOneRequest = meticLimitOneRequest;
    }

    public Long getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(Long timepoint) {
        this.timepoint = timepoint;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }
}
