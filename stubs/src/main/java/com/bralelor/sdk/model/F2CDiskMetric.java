package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): metrics of a disk (rates in KB/s). */
public class F2CDiskMetric {
    private String diskId;
    private Double diskReadRate;
    private Double diskWriteRate;
    private Double diskReadIops;
    private Double diskWriteIops;

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }

    public Double getDiskReadRate() {
        return diskReadRate;
    }

    public void setDiskReadRate(Double diskReadRate) {
        this.diskReadRate = diskReadRate;
    }

    public Double getDiskWriteRate() {
        return diskWriteRate;
    }

    public void setDiskWriteRate(Double diskWriteRate) {
        this.diskWriteRate = diskWriteRate;
    }

    public Double getDiskReadIops() {
        return diskReadIops;
    }

    public void setDiskReadIops(Double diskReadIops) {
        this.diskReadIops = diskReadIops;
    }

    public Double getDiskWriteIops() {
        return diskWriteIops;
    }

    public void setDiskWriteIops(Double diskWriteIops) {
        this.diskWriteIops = diskWriteIops;
    }
}
