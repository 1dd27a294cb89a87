/*
 * Registers two separate Quartz tasks on the expire service, both daily at 07:00: one sends expiry
 * notifications and the other shuts servers down.
 */
package com.bralelor.vm.job;

import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.service.ExpireService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ExpireJob {

    @Resource
    private ExpireService expireService;


    @QuartzScheduled(cron = "0 0 7 * * ?")
    public void expire() {
        expireService.sendNotification();
    }

    @QuartzScheduled(cron = "0 0 7 * * ?")
    public void shutdownServer() {
        expireService.shutdownServer();
    }

}
