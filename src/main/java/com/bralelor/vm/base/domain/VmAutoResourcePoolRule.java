/*
 * Serializable rule for automatically creating resource pools for one cloud account and data
 * center. It carries a launch configuration, workspace permissions, tag ids and an add type as
 * strings. It has the same CPU, memory and storage percentage and ratio fields and capacity-check
 * flag as ResourcePool. It also has an on/off status and a creation time. String setters trim and
 * keep null; the other setters store values unchanged.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * autoResourcePoolRule:自动资源池配置
 */
public class VmAutoResourcePoolRule implements Serializable {

    @ApiModelProperty(value = "")
    private String id;

    @ApiModelProperty(value = "云账号ID")
    private String accountId;

    @ApiModelProperty(value = "数据中心")
    private String dataCenter;

    @ApiModelProperty(value = "启动参数")
    private String launchConfiguration;

    /**
     * Held as one string; any list or JSON structure inside it is left to the code that reads this
     * field.
     */
    @ApiModelProperty(value = "关联的授权工作空间")
    private String permissions;

    /**
     * Like permissions, this is a single trimmed string, not a parsed array, despite holding
     * several tag ids.
     */
    @ApiModelProperty(value = "自动创建资源池标签")
    private String tagIdArray;

    /**
     * Free-form string with no allowed values defined here; any value the caller passes is stored
     * after trimming.
     */
    @ApiModelProperty(value = "添加类型")
    private String addType;

    /**
     * The percentage and ratio fields from here to storageConfigRatio match ResourcePool's fields
     * by name and type. They accept null and any integer without checks.
     */
    @ApiModelProperty(value = "cpu最大使用率")
    private Integer cpuMaxUsedPercentage;

    @ApiModelProperty(value = "内存最大使用率")
    private Integer memMaxUsedPercentage;

    @ApiModelProperty(value = "存储最大使用率")
    private Integer storageMaxUsedPercentage;

    @ApiModelProperty(value = "cpu配置比")
    private Integer cpuConfigRatio;

    @ApiModelProperty(value = "内存配置比")
    private Integer memConfigRatio;

    @ApiModelProperty(value = "存储配置比")
    private Integer storageConfigRatio;

    /**
     * Boolean wrapper, so null is possible alongside true and false; unboxing null into a
     * primitive boolean throws NullPointerException.
     */
    @ApiModelProperty(value = "是否启用容量检查")
    private Boolean enableCapacityCheck;

    /**
     * Despite its name, per its annotation this flag says whether automatic creation is on; it is
     * a nullable Boolean, not a status code.
     */
    @ApiModelProperty(value = "是否启用自动创建")
    private Boolean status;

    /**
     * Boxed Long, so an unset creation time is null rather than 0.
     */
    @ApiModelProperty(value = "创建时间")
    private Long createTime;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    /**
     * Trimming means an id with surrounding spaces is stored and later compared in its trimmed
     * form.
     */
    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? null : accountId.trim();
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter == null ? null : dataCenter.trim();
    }

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    public void setLaunchConfiguration(String launchConfiguration) {
        this.launchConfiguration = launchConfiguration == null ? null : launchConfiguration.trim();
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions == null ? null : permissions.trim();
    }

    public String getTagIdArray() {
        return tagIdArray;
    }

    public void setTagIdArray(String tagIdArray) {
        this.tagIdArray = tagIdArray == null ? null : tagIdArray.trim();
    }

    public String getAddType() {
        return addType;
    }

    public void setAddType(String addType) {
        this.addType = addType == null ? null : addType.trim();
    }

    public Integer getCpuMaxUsedPercentage() {
        return cpuMaxUsedPercentage;
    }

    public void setCpuMaxUsedPercentage(Integer cpuMaxUsedPercentage) {
        this.cpuMaxUsedPercentage = cpuMaxUsedPercentage;
    }

    public Integer getMemMaxUsedPercentage() {
        return memMaxUsedPercentage;
    }

    public void setMemMaxUsedPercentage(Integer memMaxUsedPercentage) {
        this.memMaxUsedPercentage = memMaxUsedPercentage;
    }

    public Integer getStorageMaxUsedPercentage() {
        return storageMaxUsedPercentage;
    }

    public void setStorageMaxUsedPercentage(Integer storageMaxUsedPercentage) {
        this.storageMaxUsedPercentage = storageMaxUsedPercentage;
    }

    public Integer getCpuConfigRatio() {
        return cpuConfigRatio;
    }

    public void setCpuConfigRatio(Integer cpuConfigRatio) {
        this.cpuConfigRatio = cpuConfigRatio;
    }

    public Integer getMemConfigRatio() {
        return memConfigRatio;
    }

    public void setMemConfigRatio(Integer memConfigRatio) {
        this.memConfigRatio = memConfigRatio;
    }

    public Integer getStorageConfigRatio() {
        return storageConfigRatio;
    }

    public void setStorageConfigRatio(Integer storageConfigRatio) {
        this.storageConfigRatio = storageConfigRatio;
    }

    public Boolean getEnableCapacityCheck() {
        return enableCapacityCheck;
    }

    public void setEnableCapacityCheck(Boolean enableCapacityCheck) {
        this.enableCapacityCheck = enableCapacityCheck;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
