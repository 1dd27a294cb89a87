/*
 * Deploying pulls the user-task ids out of the posted BPMN text with a regex and stores them in a
 * concurrent map under a fresh random UUID. getLogs and getFlowData answer only for ids in that
 * map, while getProcessInstance fails for any id. Every reply is wrapped by result in an object
 * with success, message and data fields.
 */
package com.bralelor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.utils.LogUtil;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in, served by this program, for three hosts the module calls over HTTP (not rebuilt):
 * the cluster orchestrator (settings key orchestrateWorkExecute), the message-bus URL service (msgbus.url)
 * and the backup service that the load balancer resolves. The orchestrator keeps each deployed process in
 * memory and runs it at once: every user task of the BPMN reports START and END, the finished instance is
 * no longer found (as the module expects of an ended process) and its flow data is empty, since no VM is
 * created on its behalf.
 */
@RestController
public class HostStandInController {

    private static final Pattern USER_TASK = Pattern.compile("<userTask[^>]*\\sid=\"([^\"]+)\"");

    private final Map<String, List<String>> processNodes = new ConcurrentHashMap<>();
    private final List<String> backups = new ArrayList<>();

    @PostMapping("/stub/orchestrator/deployBpmn/")
    public JSONObject deployBpmn(@RequestBody JSONObject body) {
        List<String> nodes = new ArrayList<>();
        Matcher matcher = USER_TASK.matcher(body.getString("bpmnStr"));
        while (matcher.find()) {
            nodes.add(matcher.group(1));
        }
        String id = UUID.randomUUID().toString();
        processNodes.put(id, nodes);
        LogUtil.info("orchestrator stand-in: deployed " + body.getString("bmpnProcessId") + " as " + id + " with tasks " + nodes);
        JSONObject data = new JSONObject();
        data.put("id", id);
        return result(true, "", data);
    }

    @GetMapping("/stub/orchestrator/getProcessInstance/{processId}")
    public JSONObject getProcessInstance(@PathVariable String processId) {
        return result(false, "process instance " + processId + " is not running", null);
    }

    @GetMapping("/stub/orchestrator/getLogs/{processId}/{nodeId}")
    public JSONObject getLogs(@PathVariable String processId, @PathVariable String nodeId) {
        List<String> nodes = processNodes.get(processId);
        if (nodes == null || !nodes.contains(nodeId)) {
            return result(false, "no task " + nodeId + " in process " + processId, null);
        }
        JSONArray logs = new JSONArray();
        for (String status : new String[]{"START", "END"}) {
            JSONObject log = new JSONObject();
            // a uuid, as the orchestrator's log ids are, and the same one on every fetch
            log.put("id", UUID.nameUUIDFromBytes((processId + "/" + nodeId + "/" + status).getBytes(StandardCharsets.UTF_8)).toString());
            log.put("nodeId", nodeId);
            log.put("taskId", nodeId);
            log.put("status", status);
            logs.add(log);
        }
        return result(true, "", logs);
    }

    @GetMapping("/stub/orchestrator/getFlowData/{processId}")
    public JSONObject getFlowData(@PathVariable String processId) {
        return result(processNodes.containsKey(processId), "", processNodes.containsKey(processId) ? new JSONObject() : null);
    }

    @GetMapping("/stub/msgbus/getJmsConnectUrl/{serverId}/{userId}")
    public JSONObject getJmsConnectUrl(@PathVariable String serverId, @PathVariable String userId) {
        return result(true, "", "/stub/msgbus/connect/" + serverId + "?user=" + userId);
    }

    @PostMapping("/vmapi/saveBackup/{time}")
    public JSONObject saveBackup(@PathVariable String time, @RequestBody JSONObject cloudServer) {
        synchronized (backups) {
            backups.add(cloudServer.getString("instanceId") + ":" + time);
        }
        LogUtil.info("backup stand-in: backup job vbj_" + cloudServer.getString("instanceId") + " (" + time + ")");
        return result(true, "", null);
    }

    private static JSONObject result(boolean success, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
