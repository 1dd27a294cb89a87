/*
 * Holds one IP pool: its id, its name, its creation time as a Long, and two untyped extension
 * strings, ext1 and ext2, whose meaning is set by the callers rather than here. The addresses
 * themselves are separate VmIp rows that point back through ipPoolId.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VmIpPool implements Serializable {
    private String id;
    private String name;
    private Long createTime;
    private String ext1;
    private String ext2;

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

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }
}
