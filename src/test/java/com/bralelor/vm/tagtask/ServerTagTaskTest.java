/*
 * Checks the tag task history: two servers under one account, one with a hostname and one without,
 * are inserted together with an eight-day-old finished task. Then /server/autoTags tags them by
 * hostname and /tagtask/list is read back with several filters. The test expects one new task per
 * server, WARNING where the hostname is missing and FINISHED otherwise, and it expects the old row
 * to be left out. A finally block deletes the rows afterwards.
 */
package com.bralelor.vm.tagtask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The history of automatic tagging tasks. */
class ServerTagTaskTest extends VmTestSupport {

    /**
     * Suffix put into every id, name, account and tag key below; the instanceName filters match on
     * it, and the cleanup deletes by the ids built from it.
     */
    private final String run = unique();

    /**
     * Inserts a server in workspace default-workspace under the test's account; hostname may be
     * null, which is how the test gets a WARNING task.
     */
    private void server(String id, String name, String status, String hostname) {
        jdbcTemplate.update("insert into cloud_server (id, account_id, instance_name, instance_status, hostname, workspace_id, create_time)"
                + " values (?, ?, ?, ?, ?, 'default-workspace', ?)", id, "tt-account-" + run, name, status, hostname, System.currentTimeMillis());
    }

    private JSONObject list(Map<String, Object> filter) throws Exception {
        // the JSON answer names no charset; it is UTF-8
        return JSON.parseObject(perform(admin(), post("/tagtask/list/1/10").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(filter))).getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void autoTaggingRecordsOneTaskPerServerWhichTheHistoryFilters() throws Exception {
        String named = "tt-a-" + run, unnamed = "tt-b-" + run;
        server(named, "tt-" + run + "-a", "Running", "host-" + run);
        server(unnamed, "tt-" + run + "-b", "Stopped", null);
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms before now; the history must leave this row out,
        // or the total asserted below would be 3 instead of 2.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        jdbcTemplate.update("insert into server_tag_task (id, cloud_server_id, task_type, status, start_time, start_time_str)"
                + " values (?, ?, 'serverAttr', 'FINISHED', ?, '2000-01-01 00:00:00')", "old-" + run, named, eightDaysAgo);
        try {
            // Scoped to the account both servers were inserted under, so each of them should get
            // exactly one serverAttr task for its hostname.
            postAsAdmin("/server/autoTags", Map.of("tagType", "exist", "tagKey", "tk-" + run, "tagScope", "account",
                    "account", "tt-account-" + run, "tagValueType", "serverAttr", "serverAttr", "hostname"));

            JSONObject all = list(Map.of("instanceName", run));
            assertEquals(2, all.getIntValue("itemCount"));
            JSONArray warnings = list(Map.of("instanceName", run, "status", List.of("WARNING"))).getJSONArray("listObject");
            assertEquals(1, warnings.size());
            JSONObject warning = warnings.getJSONObject(0);
            assertEquals(unnamed, warning.getString("cloudServerId"));
            assertEquals("tt-" + run + "-b", warning.getString("instanceName"));
            assertEquals("serverAttr", warning.getString("taskType"));
            // The null hostname gives the attribute name followed by the fixed text used for an
            // empty value.
            assertEquals("hostname : 空", warning.getString("content"));
            // The row stores default-workspace, but the list answers the workspace's display name
            // in workspaceId.
            assertEquals("Default Workspace", warning.getString("workspaceId"));
            assertEquals("Default Organization", warning.getString("organizationName"));
            JSONObject finished = list(Map.of("instanceName", run, "status", List.of("FINISHED"), "taskType", "serverAttr"))
                    .getJSONArray("listObject").getJSONObject(0);
            assertEquals("hostname : host-" + run, finished.getString("content"));
            assertEquals(0, list(Map.of("instanceName", run, "taskType", "shell")).getIntValue("itemCount"));
        } finally {
            // Runs even when an assertion fails; this delete also removes the eight-day-old row,
            // which belongs to named.
            jdbcTemplate.update("delete from server_tag_task where cloud_server_id in (?, ?)", named, unnamed);
            jdbcTemplate.update("delete from tag_mapping where resource_id in (?, ?)", named, unnamed);
            jdbcTemplate.update("delete from tag_value where tag_key = ?", "tk-" + run);
            jdbcTemplate.update("delete from cloud_server where id in (?, ?)", named, unnamed);
        }
    }
}
