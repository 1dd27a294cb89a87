/*
 * Size fields and a mount directory for a disk in a disk change order.
 */
package com.bralelor.vm.dto;

/**
 * A disk added by a disk change order, with the directory it is mounted on.
 */
public class NewDiskDTO {

    /**
     * Two separate sizes are carried. Which one a consumer reads is decided outside this class,
     * and no unit is set here.
     */
    private Integer size;
    private Integer newSize;
    private String mountDir;

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getNewSize() {
        return newSize;
    }

    public void setNewSize(Integer newSize) {
        this.newSize = newSize;
    }

    public String getMountDir() {
        return mountDir;
    }

    public void setMountDir(String mountDir) {
        this.mountDir = mountDir;
    }
}
