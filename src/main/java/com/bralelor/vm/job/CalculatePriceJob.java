/*
 * Every hour at minute 20, collects billing items from the cloud server service and passes each
 * one to the billing service to be charged.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.server.model.billing.BillingItem;
import com.bralelor.commons.server.service.BillingService;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.service.CloudServerService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class CalculatePriceJob {
    @Resource
    private BillingService billingService;

    @Resource
    private CloudServerService cloudServerService;

    @QuartzScheduled(cron = "0 20 0/1 * * ?")
    public void calculateResourcePrice() {
        List<BillingItem> billingItems;
        // If collecting the items fails, the error is logged and the whole run is skipped, so
        // nothing is charged until the next hour.
        try {
            billingItems = cloudServerService.selectBillingItems();
        } catch (Exception e) {
            LogUtil.error("计算费用出错: ", e);
            return;
        }
        // Exceptions from charge are not caught here, so one failing item ends the loop and the
        // remaining items wait for a later run.
        for (BillingItem b : billingItems) {
            billingService.charge(b);
        }
    }
}
