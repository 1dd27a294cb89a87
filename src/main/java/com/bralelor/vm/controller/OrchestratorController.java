/*
 * Serves orchestration data: the service catalogue read from a static JSON file, optionally
 * filtered by type, plus task logs and flow charts looked up by order or node id. The catalogue is
 * parsed again on every request, so filtering changes only that request's copy and never the file.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.utils.StaticResourceUtils;
import com.bralelor.vm.dto.FlowChartDTO;
import com.bralelor.vm.service.OrchestrateTaskLogService;
import com.bralelor.vm.service.OrchestratorService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("orchestrator")
public class OrchestratorController {
    @Resource
    private OrchestrateTaskLogService orchestrateTaskLogService;
    @Resource
    private OrchestratorService orchestratorService;

    @GetMapping("get/services/{type}")
    public Object listServices(@PathVariable String type) {
        try {
            // The file is re-read for every call; any read or parse failure is handled by the
            // catch below.
            String string = StaticResourceUtils.getStaticResourceStr("orchestrator/orchestrationConfiguration.json");
            if (StringUtils.isNotBlank(type)) {
                JSONArray result = JSONObject.parseObject(string).getJSONArray("resources");
                for (int i = 0; i < result.size(); i++) {
                    JSONArray services = result.getJSONObject(i).getJSONArray("services");
                    for (int j = 0; j < services.size(); j++) {
                        JSONObject service = services.getJSONObject(j);
                        // Keeps only services whose "type" contains the requested text as a
                        // substring, so "vm" keeps a type of "vm,db"; services with no type key
                        // are dropped.
                        if (!service.containsKey("type") || !service.getString("type").contains(type)) {
                            services.remove(j);
                            // Steps back after a removal because the next element shifts into
                            // index j and would otherwise be skipped.
                            j--;
                        }
                    }
                }
                return result;
            } else {
                return JSONObject.parseObject(string).getJSONArray("resources");
            }
        } catch (Exception e) {
            // Any failure, including a missing "resources" or "services" key, becomes this one
            // RuntimeException and loses the original cause.
            throw new RuntimeException("解析服务信息失败，请联系系统管理员！");
        }
    }

    @GetMapping("get/logs/{orderId}")
    public Object getLogs(@PathVariable String orderId) {
        // Returns every task log recorded for the order.
        return orchestrateTaskLogService.getLogsByOrderId(orderId);
    }

    @GetMapping("get/logs/node/{nodeId}")
    public Object getNodeLogs(@PathVariable String nodeId) {
        // Returns the logs of a single flow node.
        return orchestrateTaskLogService.getLogsByNodeId(nodeId);
    }

    @GetMapping("get/flow/{orderId}")
    public FlowChartDTO getFlowData(@PathVariable String orderId) {
        // Builds the flow chart data for the order's orchestration.
        return orchestratorService.getFlowChartDtoByOrderId(orderId);
    }
}
