/*
 * Each day at 07:40, Quartz triggers the resource pool check on the resource pool service. The job
 * only delegates and catches no exceptions.
 */
package com.bralelor.vm.job;

import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.service.ResourcePoolService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ResourcePoolAutoSelectJob {

    @Resource
    private ResourcePoolService resourcePoolService;

    @QuartzScheduled(cron = "0 40 7 * * ?")
    public void resourcePoolCheck() {
        resourcePoolService.resourcePoolCheck();
    }
}
