/*
 * Each day at 05:30 (seconds 0, minute 30, hour 5), the Quartz trigger calls the rule service to
 * find clusters and create resource pools. The job itself only delegates and adds no error
 * handling.
 */
package com.bralelor.vm.job;

import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.service.VmAutoCreateResourcePoolRuleService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class AutoCreateResourcePoolJob {

    @Resource
    private VmAutoCreateResourcePoolRuleService vmAutoCreateResourcePoolRuleService;


    @QuartzScheduled(cron = "0 30 5 * * ?")
    public void autoFindClusterAndCreateResourcePool() {
        vmAutoCreateResourcePoolRuleService.autoFindClusterAndCreateResourcePool();
    }
}
