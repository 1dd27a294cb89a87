package com.bralelor.sdk.model;

import java.util.List;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a machine snapshot and the snapshots taken after it. */
public class F2CSnapshot {
    private String snapshotId;
    private String snapshotName;
    private String description;
    private Long createTime;
    private List<F2CSnapshot> children;

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public List<F2CSnapshot> getChildren() {
        return children;
    }

    public void setChildren(List<F2CSnapshot> children) {
        this.children = children;
    }
}
