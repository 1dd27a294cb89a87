/*
 * Builds dashboard chart data. Pie and line series are chosen by a string key and handed to a
 * statistics mapper. The date summary counts orders, new servers and servers expiring within a
 * week into a map keyed by metric name.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.model.ChartData;
import com.bralelor.vm.base.domain.OrderExample;
import com.bralelor.vm.base.mapper.OrderMapper;
import com.bralelor.vm.base.mapper.ext.ExtChartStatisticMapper;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.common.constants.ServerConstants;
import com.bralelor.vm.dto.request.ChartRequest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DashboardService {
    @Resource
    private ExtChartStatisticMapper extChartStatisticMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private CloudServerMapper cloudServerMapper;

    public List<ChartData> pieSummaryInfo(String from, ChartRequest cq) {
        // Any key other than the three cases falls through the switch and returns null; the "vm"
        // pie counts only servers in Running or Stopped status.
        switch (from) {
            case "org_order":
                return this.extChartStatisticMapper.selectOrder(cq.getStart(), cq.getEnd());
            case "org_machine":
                return this.extChartStatisticMapper.selectMachine(cq.getStart(), cq.getEnd());
            case "vm":
                return this.extChartStatisticMapper.selectServer(cq.getStart(), cq.getEnd(), Arrays.asList(
                        ServerConstants.Status.Running.toString(),
                        ServerConstants.Status.Stopped.toString()
                ));
        }
        return null;
    }

    public List<ChartData> lineSummaryInfo(String from, ChartRequest cq) {
        // cq.getType() goes straight to the trend query, and an unknown key returns null.
        switch (from) {
            case "order_trend":
                return this.extChartStatisticMapper.selectOrderTrend(cq.getType());
            case "machine_trend":
                return this.extChartStatisticMapper.selectMachineTrend(cq.getType());
        }
        return null;
    }

    public Map dateSummaryInfo(ChartRequest cq) {
        Map resultMap = new HashMap();
        //申请工单数量
        OrderExample orderExample = new OrderExample();
        // Start and end are strings parsed with Long.valueOf, so they must hold plain integer
        // timestamps or a NumberFormatException ends the call.
        orderExample.createCriteria().andCreateTimeBetween(Long.valueOf(cq.getStart()), Long.valueOf(cq.getEnd()));
        resultMap.put("orderCount", this.orderMapper.countByExample(orderExample));
        //待审批工单
        orderExample.clear();
        orderExample.createCriteria().andCreateTimeBetween(Long.valueOf(cq.getStart()), Long.valueOf(cq.getEnd())).andStatusEqualTo(OrderConstants.Status.UNCHECKED.toString());
        resultMap.put("approvalOrderCount", this.orderMapper.countByExample(orderExample));
        //被拒绝工单
        orderExample.clear();
        orderExample.createCriteria().andCreateTimeBetween(Long.valueOf(cq.getStart()), Long.valueOf(cq.getEnd())).andStatusEqualTo(OrderConstants.Status.REJECTED.toString());
        resultMap.put("rejectedOrderCount", this.orderMapper.countByExample(orderExample));
        CloudServerExample cloudServerExample = new CloudServerExample();
        cloudServerExample.createCriteria().andCreateTimeBetween(Long.valueOf(cq.getStart()), Long.valueOf(cq.getEnd()));
        resultMap.put("newMachineCount", this.cloudServerMapper.countByExample(cloudServerExample));

        // The expiry window runs from now to now plus seven days in epoch milliseconds, e.g. a
        // start of 1000 gives an end of 604801000, and both are passed as strings.
        Calendar cal = Calendar.getInstance();
        Long start = cal.getTime().getTime();
        cal.add(Calendar.DATE, 7);
        Long end = cal.getTime().getTime();
        // Counts servers expiring in that window whose status is Running, Starting, Stopped,
        // Unknown or Pending.
        resultMap.put("expireServeCount", this.extChartStatisticMapper.countExpireServer(start.toString(), end.toString(), Arrays.asList(
                ResourceConstants.ServerStatus.Running.toString(),
                ResourceConstants.ServerStatus.Starting.toString(),
                ResourceConstants.ServerStatus.Stopped.toString(),
                ResourceConstants.ServerStatus.Unknown.toString(),
                ResourceConstants.ServerStatus.Pending.toString()
        )
        ));
        return resultMap;
    }
}
