/*
 * Reads and updates the expiry policy behind the EXPIRE:SETTING permission, and reads any single
 * system parameter by key, all through SystemParameterService.
 */
package com.bralelor.vm.controller;

import com.bralelor.vm.dto.request.ExpirePolicyRequest;
import com.bralelor.vm.service.SystemParameterService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"到期策略"})
@RequestMapping("system/parameter")
@RestController
public class SystemParameterController {

    @Resource
    private SystemParameterService systemParameterService;

    @GetMapping("/expire/info")
    @RequiresPermissions("EXPIRE:SETTING")
    public Object expireInfo() {
        return systemParameterService.getExpirePolicy();
    }

    @PostMapping("/expire/update")
    @RequiresPermissions("EXPIRE:SETTING")
    public void expireUpdate(@RequestBody ExpirePolicyRequest request) {
        systemParameterService.update(request);
    }

    // {key} matches exactly one path segment, so it never captures /expire/info. It has no
    // permission annotation and returns the value for any key as a plain string.
    @GetMapping("{key}")
    public String getExpireOperation(@PathVariable String key) {
        return systemParameterService.selectParameterByKey(key);
    }
}
