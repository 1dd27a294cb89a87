/*
 * Serves dashboard chart data under dashboard. Every endpoint requires VM_DASHBOARD:READ and
 * passes the ChartRequest body unchanged to DashboardService. The from path segment is forwarded
 * as is to the pie and line summaries. Since each @RequestMapping names no method, any HTTP verb
 * is accepted.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.model.ChartData;
import com.bralelor.vm.dto.request.ChartRequest;
import com.bralelor.vm.service.DashboardService;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("dashboard")
public class DashboardController {
    @Autowired
    private DashboardService dashboardService;

    @RequestMapping("/{from}/chartInfo")
    @RequiresPermissions("VM_DASHBOARD:READ")
    public List<ChartData> chartInfo(@PathVariable String from, @RequestBody ChartRequest chartRequest) {
        return dashboardService.pieSummaryInfo(from, chartRequest);
    }

    @RequestMapping("/{from}/lineChartInfo")
    @RequiresPermissions("VM_DASHBOARD:READ")
    public List<ChartData> lingChatInfo(@PathVariable String from, @RequestBody ChartRequest chartRequest) {
        return dashboardService.lineSummaryInfo(from, chartRequest);
    }

    /**
     * Unlike the two chart endpoints, this one takes no from segment and returns the service's map
     * untyped.
     */
    @RequestMapping("dataInfo")
    @RequiresPermissions("VM_DASHBOARD:READ")
    public Map dataInfo(@RequestBody ChartRequest chartRequest) {
        return dashboardService.dateSummaryInfo(chartRequest);
    }

}
