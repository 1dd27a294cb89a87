/*
 * Collects optional filters for an image query: cloud account and its status, image ID, region,
 * zone, name, OS and version, plugin type, an enabled flag and a duplicate-OS flag, plus a sort
 * value hidden from the docs. Only repeatFlag has a default in its getter. Every other getter
 * returns the raw value, so null there means the request gave none.
 */
package com.bralelor.vm.dto.request;

import io.swagger.annotations.ApiModelProperty;

public class ImageRequest {

    @ApiModelProperty("云账号")
    private String accountId;

    @ApiModelProperty("云账号状态")
    private String accountValid;

    @ApiModelProperty("镜像 ID")
    private String imageId;

    /**
     * The API label calls region a data centre; zone below is labelled as a cluster.
     */
    @ApiModelProperty("数据中心")
    private String region;

    @ApiModelProperty("集群")
    private String zone;

    @ApiModelProperty("镜像名称")
    private String imageName;

    @ApiModelProperty("操作系统")
    private String extOs;

    @ApiModelProperty("操作系统版本")
    private String extOsVersion;

    /**
     * hidden = true drops sort from the generated API model only; the getter and setter still let
     * JSON binding fill it like any other field.
     */
    @ApiModelProperty(hidden = true)
    private String sort;

    @ApiModelProperty("插件类型")
    private String pluginName;

    @ApiModelProperty(value = "是否启用")
    private Boolean available;

    @ApiModelProperty(value = "筛选同一region下重复操作系统的镜像")
    private Boolean repeatFlag;

    /**
     * A null flag reads as false, so a request without repeatFlag behaves as false and callers can
     * unbox it without NullPointerException; the setter still stores null as given.
     */
    public Boolean getRepeatFlag() {
        return repeatFlag == null ? false : repeatFlag;
    }

    public void setRepeatFlag(Boolean repeatFlag) {
        this.repeatFlag = repeatFlag;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountValid() {
        return accountValid;
    }

    public void setAccountValid(String accountValid) {
        this.accountValid = accountValid;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getExtOs() {
        return extOs;
    }

    public void setExtOs(String extOs) {
        this.extOs = extOs;
    }

    public String getExtOsVersion() {
        return extOsVersion;
    }

    public void setExtOsVersion(String extOsVersion) {
        this.extOsVersion = extOsVersion;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
}
