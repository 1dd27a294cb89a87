/*
 * Lets a user holding the SCRIPT:READ permission start the billing-item selection in
 * CloudServerService on demand over HTTP GET, outside its scheduled run.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.service.CloudServerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("job")
@Api(tags = "定时任务手动触发")
public class ScheduleJobController {

    @Resource
    private CloudServerService cloudServerService;

    @GetMapping("calculatePrice")
    @RequiresPermissions("SCRIPT:READ")
    @ApiOperation("计算虚机费用")
    public String calculatePrice() throws Exception {
        // The call runs synchronously and any exception propagates, so "ok" is returned only after
        // it completes without throwing.
        cloudServerService.selectBillingItems();
        return "ok";
    }

}
