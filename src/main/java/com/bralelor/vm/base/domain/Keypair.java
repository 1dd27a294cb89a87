/*
 * Carries a key pair's id, name, workspace id, creator, creation time and fingerprint as a
 * serializable bean. It holds none of the key text itself; KeypairWithBLOBs adds that on top, so
 * lookups that only need these fields can use this type.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class Keypair implements Serializable {
    private String id;
    private String name;
    private String workspaceId;
    private String createBy;
    /**
     * A boxed Long, so an unset creation time stays null rather than reading as zero.
     */
    private Long createTime;
    private String fingerPrint;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }
}
