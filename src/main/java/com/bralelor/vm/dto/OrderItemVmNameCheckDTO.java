/*
 * Holds a launch configuration string, a list of VM names, a VM count, an account id and an order
 * item id. The @ApiModelProperty annotations only feed the Swagger API description and add no
 * validation.
 */
package com.bralelor.vm.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class OrderItemVmNameCheckDTO {
    @ApiModelProperty(value = "申请配置JSON")
    private String launchConfiguration;
    @ApiModelProperty(value = "替换后虚机名列表")
    private List<String> vmNames;
    /**
     * vmCount is a boxed Integer that is null when absent, and nothing here ties it to the size of
     * vmNames.
     */
    @ApiModelProperty(value = "申请虚拟机数量")
    private Integer vmCount;
    @ApiModelProperty(value = "目标云账号")
    private String accountId;
    @ApiModelProperty(value = "订单项标识")
    private String orderItemId;

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    public void setLaunchConfiguration(String launchConfiguration) {
        this.launchConfiguration = launchConfiguration;
    }

    public List<String> getVmNames() {
        return vmNames;
    }

    public void setVmNames(List<String> vmNames) {
        this.vmNames = vmNames;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public Integer getVmCount() {
        return vmCount;
    }

    public void setVmCount(Integer vmCount) {
        this.vmCount = vmCount;
    }
}
