/*
 * Describes a quota: totals and used amounts for VM count, CPU count, memory and disk, plus a
 * snapshot count, a default flag and an option for when the quota is exceeded. The four string
 * constants are keys for workspace and organization quota settings and their defaults. A new
 * instance is a non-default setting with zero totals, a snapshot count of 3 and the DEFAULT
 * option. getDefault flips only the flag, isDefault tests the flag and the option together, and
 * sum and clearUsed change this object in place.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.common.constants.GeneralConstants;

public class QuotaSetting {

    /**
     * 工作空间配额
     */
    public static final String WORKSPACE_KEY = "workspace_quota_setting";

    /**
     * 工作空间默认配额
     */
    public static final String WORKSPACE_DEFAULT_KEY = "workspace_default_quota_setting";

    /**
     * 组织配额
     */
    public static final String ORG_KEY = "org_quota_setting";

    /**
     * 组织默认配额
     */
    public static final String ORG_DEFAULT_KEY = "org_default_quota_setting";

    /**
     * 虚拟机总个数
     */
    private long vmCount;
    /**
     * 虚拟机CPU总数
     */
    private long vmCpuCount;
    /**
     * 虚拟机mem总量
     */
    private long vmMemSize;
    /**
     * 虚拟机Disk总量
     */
    private long vmDiskSize;

    /**
     * 虚拟机已使用个数
     */
    private long vmCountUsed;
    /**
     * 虚拟机CPU已使用个数
     */
    private long vmCpuCountUsed;
    /**
     * 虚拟机Mem已使用总量
     */
    private long vmMemSizeUsed;
    /**
     * 虚拟机Disk已使用总量
     */
    private long vmDiskSizeUsed;

    /**
     * 快照总个数
     */
    private int vmSnapshotCount = 3;
    /**
     * 默认配置
     */
    private boolean vmDefaultSetting = false;
    /**
     * 超出配额时的资源分配选项
     */
    private GeneralConstants.Options vmAllocateResourceIfExceed = GeneralConstants.Options.DEFAULT;

    public long getVmCount() {
        return vmCount;
    }

    public void setVmCount(long vmCount) {
        this.vmCount = vmCount;
    }

    public long getVmCpuCount() {
        return vmCpuCount;
    }

    public void setVmCpuCount(long vmCpuCount) {
        this.vmCpuCount = vmCpuCount;
    }

    public long getVmMemSize() {
        return vmMemSize;
    }

    public void setVmMemSize(long vmMemSize) {
        this.vmMemSize = vmMemSize;
    }

    public long getVmDiskSize() {
        return vmDiskSize;
    }

    public void setVmDiskSize(long vmDiskSize) {
        this.vmDiskSize = vmDiskSize;
    }

    public int getVmSnapshotCount() {
        return vmSnapshotCount;
    }

    public void setVmSnapshotCount(int vmSnapshotCount) {
        this.vmSnapshotCount = vmSnapshotCount;
    }

    public boolean isVmDefaultSetting() {
        return vmDefaultSetting;
    }

    public void setVmDefaultSetting(boolean vmDefaultSetting) {
        this.vmDefaultSetting = vmDefaultSetting;
    }

    public long getVmCountUsed() {
        return vmCountUsed;
    }

    public void setVmCountUsed(long vmCountUsed) {
        this.vmCountUsed = vmCountUsed;
    }

    public long getVmCpuCountUsed() {
        return vmCpuCountUsed;
    }

    public void setVmCpuCountUsed(long vmCpuCountUsed) {
        this.vmCpuCountUsed = vmCpuCountUsed;
    }

    public long getVmMemSizeUsed() {
        return vmMemSizeUsed;
    }

    public void setVmMemSizeUsed(long vmMemSizeUsed) {
        this.vmMemSizeUsed = vmMemSizeUsed;
    }

    public long getVmDiskSizeUsed() {
        return vmDiskSizeUsed;
    }

    public void setVmDiskSizeUsed(long vmDiskSizeUsed) {
        this.vmDiskSizeUsed = vmDiskSizeUsed;
    }

    public GeneralConstants.Options getVmAllocateResourceIfExceed() {
        return vmAllocateResourceIfExceed;
    }

    public void setVmAllocateResourceIfExceed(GeneralConstants.Options vmAllocateResourceIfExceed) {
        this.vmAllocateResourceIfExceed = vmAllocateResourceIfExceed;
    }

    /**
     * True only when both conditions hold. So the result of getDefault() is default here, but a
     * default setting whose option was changed to anything other than DEFAULT is not.
     */
    public boolean isDefault() {
        return this.isVmDefaultSetting() && this.getVmAllocateResourceIfExceed() == GeneralConstants.Options.DEFAULT;
    }

    /**
     * Zeros only the four used amounts. Totals, snapshot count, flag and option keep their values.
     */
    public void clearUsed() {
        this.setVmCountUsed(0);
        this.setVmCpuCountUsed(0);
        this.setVmMemSizeUsed(0);
        this.setVmDiskSizeUsed(0);
    }

    /**
     * The snapshot count stays 3, the totals stay 0, and the option keeps its field default of
     * DEFAULT.
     */
    public static QuotaSetting getDefault() {
        QuotaSetting quotaSetting = new QuotaSetting();
        quotaSetting.setVmDefaultSetting(true);
        return quotaSetting;
    }

    /**
     * Adds the other setting's totals and snapshot count into this object and returns this for
     * chaining. This object's used amounts, default flag and option are left unchanged. Summing
     * two fresh settings gives a snapshot count of 6. A null argument throws NullPointerException,
     * and long addition wraps silently on overflow.
     */
    public QuotaSetting sum(QuotaSetting another) {
        this.vmCount += another.getVmCount();
        this.vmCpuCount += another.getVmCpuCount();
        this.vmMemSize += another.getVmMemSize();
        this.vmDiskSize += another.getVmDiskSize();
        this.vmSnapshotCount += another.getVmSnapshotCount();
        return this;
    }
}
