/*
 * Asks to change an expiry time, with a reason text and the new expiry as a Long. required = true
 * only marks both fields in the Swagger docs; the class itself enforces nothing.
 */
package com.bralelor.vm.dto.request;

import io.swagger.annotations.ApiModelProperty;

public class ExpiredTimeRequest {

    @ApiModelProperty(value = "申请原因", required = true)
    private String description;

    @ApiModelProperty(value = "到期时间", required = true)
    private Long expiredTime;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }
}
