/*
 * Extends Product with two text fields, a launch configuration and extension data. Both are stored
 * trimmed, and null passes through as null.
 */
package com.bralelor.vm.base.domain;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ProductWithBLOBs extends Product implements Serializable {
    @ApiModelProperty(value = "启动参数")
    private String launchConfiguration;

    @ApiModelProperty(value = "扩展字段")
    private String extendData;

    private static final long serialVersionUID = 1L;

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    /**
     * Trimming covers the whole string, so only leading and trailing whitespace of the text is
     * dropped.
     */
    public void setLaunchConfiguration(String launchConfiguration) {
        this.launchConfiguration = launchConfiguration == null ? null : launchConfiguration.trim();
    }

    public String getExtendData() {
        return extendData;
    }

    public void setExtendData(String extendData) {
        this.extendData = extendData == null ? null : extendData.trim();
    }
}
