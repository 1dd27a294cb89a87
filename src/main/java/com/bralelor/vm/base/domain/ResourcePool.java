/*
 * Serializable description of a resource pool tied to a cloud account. It holds the name,
 * description and creation time. For CPU, memory and storage it holds a maximum used percentage
 * and a configuration ratio. It also has a capacity-check switch and a launch configuration
 * string. String setters trim whitespace and keep null; numeric and boolean setters store the
 * value unchanged.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ResourcePool implements Serializable {
    @ApiModelProperty(value = "")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String description;

    @ApiModelProperty(value = "云账号ID")
    private String accountId;

    /**
     * Boxed Long, so a pool with no creation time set holds null here rather than 0.
     */
    @ApiModelProperty(value = "创建时间")
    private Long createTime;

    /**
     * The three percentage fields are boxed Integers, and their setters store any value, including
     * null or negative numbers, with no range check.
     */
    @ApiModelProperty(value = "cpu最大使用率")
    private Integer cpuMaxUsedPercentage;

    @ApiModelProperty(value = "内存最大使用率")
    private Integer memMaxUsedPercentage;

    @ApiModelProperty(value = "存储最大使用率")
    private Integer storageMaxUsedPercentage;

    /**
     * Each ratio is kept per resource type as a whole number; null means no value was set, since
     * the setters copy whatever they receive.
     */
    @ApiModelProperty(value = "cpu配置比")
    private Integer cpuConfigRatio;

    @ApiModelProperty(value = "内存配置比")
    private Integer memConfigRatio;

    @ApiModelProperty(value = "存储配置比")
    private Integer storageConfigRatio;

    /**
     * The Boolean wrapper has three states: true, false, and null when never set. Unboxing a null
     * value into a primitive boolean throws NullPointerException.
     */
    @ApiModelProperty(value = "是否启用容量检查")
    private Boolean enableCapacityCheck;

    /**
     * Kept as a trimmed string; this class neither parses nor checks its content.
     */
    @ApiModelProperty(value = "启动参数")
    private String launchConfiguration;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? null : name.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? null : description.trim();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? null : accountId.trim();
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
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

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    public void setLaunchConfiguration(String launchConfiguration) {
        this.launchConfiguration = launchConfiguration == null ? null : launchConfiguration.trim();
    }
}
