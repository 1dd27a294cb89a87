/*
 * Each day at 05:40, queues an IP ping task on the ping thread pool, so the trigger returns at
 * once. The queued task calls pingIp with a null argument.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.service.IpPoolService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class IpPoolJob {

    @Resource
    private IpPoolService ipPoolService;

    @Resource
    private CommonThreadPool pingIpThreadPool;

    @QuartzScheduled(cron = "0 40 5 * * ?")
    public void pingIpJob() {
        pingIpThreadPool.addTask(() -> {
            ipPoolService.pingIp(null);
        });
    }
}
