package com.bralelor.commons.server.service;

import com.alibaba.fastjson.JSON;
import com.bralelor.commons.server.model.billing.BillingItem;
import com.bralelor.commons.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/** Plain stand-in for the platform's billing service (com.bralelor.commons): keeps every charged item in memory and logs it. */
@Service
public class BillingService {
    private final List<BillingItem> charged = Collections.synchronizedList(new ArrayList<>());

    public void charge(BillingItem item) {
        charged.add(item);
        LogUtil.info("billing stand-in: charge " + JSON.toJSONString(item));
    }

    public List<BillingItem> getCharged() {
        return charged;
    }
}
