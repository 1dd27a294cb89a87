/*
 * Holds one vSphere datastore's capacity figures and builds readable description and info strings
 * from them. Callers set the raw numbers first, then call updateDescription. That method rebuilds
 * description from total, free and provisioned capacity and datastoreLimit, adds a usage
 * percentage when total capacity is positive, and finally calls updateInfo to append a shared or
 * local marker to info. Because info is appended to rather than replaced, each call adds another
 * marker.
 */
package com.bralelor.vm.dto.vsphere.datastore;

import java.util.Objects;

public class VsphereDatastore {
    private String name;
    private String description;
    private long freeDisk;
    /**
     * Stays 0 until set, which makes updateDescription leave out the usage percentage.
     */
    private long totalDisk = 0;
    private String info;
    private Boolean multipleHostAccess;
    private String type;
    private long provisioned;
    private long datastoreLimit;

    public VsphereDatastore() {
    }

    public VsphereDatastore(String name) {
        this.name = name;
    }

    public VsphereDatastore(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public VsphereDatastore(String name, String description, String info) {
        this.name = name;
        this.description = description;
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getFreeDisk() {
        return freeDisk;
    }

    public void setFreeDisk(long freeDisk) {
        this.freeDisk = freeDisk;
    }

    public long getTotalDisk() {
        return totalDisk;
    }

    public void setTotalDisk(long totalDisk) {
        this.totalDisk = totalDisk;
    }

    public Boolean getMultipleHostAccess() {
        return multipleHostAccess;
    }

    public void setMultipleHostAccess(Boolean multipleHostAccess) {
        this.multipleHostAccess = multipleHostAccess;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces description completely on every call, so earlier text is lost. The usage part is
     * added only when totalDisk is above 0, which also avoids dividing by zero.
     */
    public void updateDescription() {
        String string = "";
        if (totalDisk > 0) {
            // The division is on longs and truncates before Math.round sees the value, so the
            // result is rounded down. For example, free 1 and total 3 gives 100/3 = 33, so usage
            // is 67. Free 50 and total 200 gives 25, so usage is 75.
            int freePercent = Math.round(freeDisk * 100 / totalDisk);
            int usagePercent = 100 - freePercent;
            string = "; 使用率:" + usagePercent + "%";
        }

        // With total 200, free 50, provisioned 120 and limit 60, the text reads "总容量:200G;
        // 剩余容量:50G; 置备容量:120G; 置备比:60%". The usage part "; 使用率:75%" is appended after it.
        description = "总容量:" + totalDisk + "G; 剩余容量:" + freeDisk + "G; 置备容量:" + provisioned + "G; " + "置备比:" + datastoreLimit + "%";
        if (string.length() > 0) {
            description += string;
        }
        // Runs on every description rebuild, so calling updateDescription twice leaves two markers
        // in info.
        updateInfo();
    }

    /**
     * Requires multipleHostAccess to be set, because unboxing a null Boolean throws
     * NullPointerException. If info is null, the result starts with the text "null".
     */
    public void updateInfo() {
        if (multipleHostAccess) {
            info += "(共享)";
        }
        else {
            info += "(本地)";
        }
    }

    /**
     * Compares name, description, both disk figures, info, the sharing flag and type. It leaves
     * out provisioned and datastoreLimit, although those still reach equality through description
     * once updateDescription has run.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VsphereDatastore that = (VsphereDatastore) o;
        return freeDisk == that.freeDisk &&
                totalDisk == that.totalDisk &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(info, that.info) &&
                Objects.equals(multipleHostAccess, that.multipleHostAccess) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, freeDisk, totalDisk, info, multipleHostAccess, type);
    }

    /**
     * Prints only name, description, the two disk figures and info, not the flag, type,
     * provisioned or limit.
     */
    @Override
    public String toString() {
        return "VsphereDatastore{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", freeDisk=" + freeDisk +
                ", totalDisk=" + totalDisk +
                ", info='" + info + '\'' +
                '}';
    }

    public long getProvisioned() {
        return provisioned;
    }

    public void setProvisioned(long provisioned) {
        this.provisioned = provisioned;
    }

    public long getDatastoreLimit() {
        return datastoreLimit;
    }

    public void setDatastoreLimit(long datastoreLimit) {
        this.datastoreLimit = datastoreLimit;
    }
}
