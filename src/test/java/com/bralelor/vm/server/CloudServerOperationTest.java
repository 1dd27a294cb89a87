/*
 * Runs operations on existing cloud servers and checks three places after each: the cloud_server
 * columns, the machine returned by cloudMachine, and the operation logs. Power actions and
 * deletion are followed by address release and by refusal once the server is deleted. Batch
 * deletion keeps the servers that were deleted even when one id fails. Granting moves a server
 * between workspaces and rewrites its organization tag. Management info and remark are saved, and
 * auto-tagging is driven by a server attribute or by script output.
 */
package com.bralelor.vm.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Power and delete, grant to a workspace, management info and remark, auto-tagging. */
class CloudServerOperationTest extends ServerTestSupport {

    /**
     * Lists the order_item_log entries of the server in insertion order by id. Each action writes
     * a start and an end entry, so four actions give eight entries.
     */
    private List<String> operationLog(String serverId) {
        return jdbcTemplate.queryForList("select operation from order_item_log where resource_id = ? order by id", String.class, serverId);
    }

    @Test
    void stopStartRestartAndDeleteActOnTheMachine() throws Exception {
        String server = newServer(unique("power"));
        String name = column(server, "instance_name");
        String ip = unique("ip");
        // Marks an address as used by this server, so that deletion can later be seen releasing
        // it.
        jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, status, resource_type, resource_id) values (?, 'pool', '127.0.2.10', 'used', 'vm', ?)",
                ip, server);
        MockHttpSession admin = admin();

        // Each power step checks both the database status and the cloud machine, so a change
        // recorded only locally would fail the test.
        getAs(admin, "/server/stop/" + server);
        assertEquals("Stopped", column(server, "instance_status"));
        assertEquals("Stopped", cloudMachine(server).getInstanceStatus());

        getAs(admin, "/server/start/" + server);
        assertEquals("Running", column(server, "instance_status"));
        assertEquals("Running", cloudMachine(server).getInstanceStatus());

        getAs(admin, "/server/restart/" + server);
        // Restart logs only its own start and end pair rather than a stop and a start, so three
        // actions give six entries.
        assertEquals(List.of("开始: 停止虚拟机: " + name, "结束: 停止虚拟机: " + name, "开始: 启动虚拟机: " + name, "结束: 启动虚拟机: " + name,
                "开始: 重启虚拟机: " + name, "结束: 重启虚拟机: " + name), operationLog(server));

        postAs(admin, "/server/delete", List.of(server));
        assertEquals("Deleted", column(server, "instance_status"));
        assertNull(cloudMachine(server));
        // The address must be available with resource_id cleared. queryForMap throws when no row
        // matches, so an address still bound to the server fails the test here.
        assertEquals(Map.of("status", "available"), jdbcTemplate.queryForMap("select status from vm_ip where id = ? and resource_id is null", ip));
        // operation_log keeps one entry per action, ordered by create_time, unlike the start and
        // end pairs of order_item_log.
        assertEquals(List.of("停止", "启动", "重启", "删除"), jdbcTemplate.queryForList(
                "select operation from operation_log where resource_id = ? order by create_time", String.class, server));

        // a deleted server can neither be powered nor deleted again
        String refused = failure(() -> getAs(admin, "/server/start/" + server));
        assertEquals("没有权限执行此操作或资源不存在", refused);
        // The second delete is posted without expecting failure, but the log stays at eight
        // entries, so it adds no start or end entry.
        postAs(admin, "/server/delete", List.of(server));
        assertEquals(8, operationLog(server).size());
    }

    @Test
    void deletingAMachineTheCloudNoLongerHasFails() throws Exception {
        String server = newServer(unique("gone"));
        // The machine is removed on the cloud side only, so the database still lists the server as
        // present.
        removeFromCloud(server);

        String failed = failure(() -> postAs(admin(), "/server/delete", List.of(server)));

        assertEquals("删除虚拟机失败，虚机名称：" + column(server, "instance_name"), failed);
        // A failed cloud deletion must leave the local status as it was.
        assertNotEquals("Deleted", column(server, "instance_status"));
    }

    @Test
    void deletingSeveralKeepsEachDeletionWhenAnotherFails() throws Exception {
        String first = newServer(unique("multi")), second = newServer(unique("multi"));
        String firstIp = unique("ip"), secondIp = unique("ip");
        jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, status, resource_type, resource_id) values (?, 'pool', '127.0.2.11', 'used', 'vm', ?), (?, 'pool', '127.0.2.12', 'used', 'vm', ?)",
                firstIp, first, secondIp, second);

        // The third id matches no server, so the call is expected to fail. The loop then shows
        // that the two real servers were still deleted and their addresses freed.
        failure(() -> postAs(admin(), "/server/delete", List.of(first, second, unique("unknown"))));

        for (String server : List.of(first, second)) {
            assertEquals("Deleted", column(server, "instance_status"));
            assertNull(cloudMachine(server));
            // Index 1 is the end entry that follows the start entry of the delete.
            assertEquals("结束: 删除虚拟机: " + column(server, "instance_name"), operationLog(server).get(1));
        }
        assertEquals(2, count("select count(*) from vm_ip where id in (?, ?) and status = 'available' and resource_id is null", firstIp, secondIp));
    }

    @Test
    void grantMovesServersBetweenWorkspacesWithTheirWorkspaceTag() throws Exception {
        String server = newServer(unique("grant"));
        String first = newWorkspace();
        String second = newWorkspace();
        MockHttpSession admin = admin();
        // Workspace tags sit under the organization key default-organization. The query returns
        // every tag value of that key mapped to the server, so a stale value would appear as a
        // second element.
        String tagOf = "select v.tag_value from tag_mapping m join tag_value v on v.id = m.tag_value_id"
                + " where m.resource_id = ? and m.tag_key = 'default-organization'";

        postAs(admin, "/server/grant/" + first, List.of(server));
        assertEquals(first, column(server, "workspace_id"));
        assertEquals(List.of(first), jdbcTemplate.queryForList(tagOf, String.class, server));
        // The value alias is expected to be the workspace id followed by -name, and the key alias
        // a fixed organization label.
        assertEquals(first + "-name", jdbcTemplate.queryForObject("select tag_value_alias from tag_value where tag_value = ?", String.class, first));
        assertEquals("Default Organization", jdbcTemplate.queryForObject("select tag_alias from tag where tag_key = 'default-organization'", String.class));

        // A second grant replaces the tag rather than adding one, so exactly one value remains.
        postAs(admin, "/server/grant/" + second, List.of(server));
        assertEquals(second, column(server, "workspace_id"));
        assertEquals(List.of(second), jdbcTemplate.queryForList(tagOf, String.class, server));

        // Granting to root clears the workspace tag entirely.
        postAs(admin, "/server/grant/root", List.of(server));
        assertEquals("root", column(server, "workspace_id"));
        assertEquals(List.of(), jdbcTemplate.queryForList(tagOf, String.class, server));

        // An unknown workspace is refused, and the server keeps the root workspace it had before.
        String invalid = failure(() -> postAs(admin, "/server/grant/" + unique("no-ws"), List.of(server)));
        assertEquals("工作空间无效", invalid);
        assertEquals("root", column(server, "workspace_id"));
    }

    @Test
    void managementInfoAndRemarkAreSaved() throws Exception {
        String server = newServer(unique("manage"));
        MockHttpSession admin = admin();
        JSONObject info = JSON.parseObject("{\"managementIp\":\"127.0.2.20\",\"managementPort\":2222,\"os\":\"Linux\",\"osVersion\":\"7.9\","
                + "\"credentials\":[{\"username\":\"ops\",\"password\":\"pw-2\"}]}");

        postAs(admin, "/server/update/" + server, info);
        // The expected map compares the port as an Integer, so the management_port column must
        // come back as an int type for Map.equals to match.
        assertEquals(Map.of("management_ip", "127.0.2.20", "management_port", 2222, "os", "Linux", "os_version", "7.9"), jdbcTemplate.queryForMap(
                "select management_ip, management_port, os, os_version from cloud_server where id = ?", server));
        assertEquals(Map.of("username", "ops", "password", "pw-2"),
                jdbcTemplate.queryForMap("select username, password from cloud_server_credential where cloud_server_id = ?", server));

        // The remark is sent with surrounding spaces, and both the database and the cloud machine
        // are expected to hold the trimmed text.
        postAs(admin, "/server/remark/edit/" + server, "  web tier  ");
        assertEquals("web tier", column(server, "remark"));
        assertEquals("web tier", cloudMachine(server).getRemark());

        // the remark is only saved when the cloud took it
        removeFromCloud(server);
        // With the machine gone, the cloud update fails; the message prefix is checked and the
        // earlier remark stays in the database.
        String failed = failure(() -> postAs(admin, "/server/remark/edit/" + server, "db tier"));
        assertTrue(failed.startsWith("更新云端备注失败"), failed);
        assertEquals("web tier", column(server, "remark"));
    }

    @Test
    void autoTagsTagServersWithTheValueOfAnAttribute() throws Exception {
        String server = newServer(unique("attr"));
        String key = unique("key");
        MockHttpSession admin = admin();

        JSONArray attributes = JSON.parseArray(getAs(admin, "/server/getCloudServerAttr"));
        assertTrue(attributes.contains(JSON.parseObject("{\"name\":\"实例名称\",\"value\":\"instanceName\"}")), attributes.toJSONString());
        // No attribute whose display name contains ID is offered for tagging.
        assertTrue(attributes.stream().noneMatch(a -> ((JSONObject) a).getString("name").contains("ID")), attributes.toJSONString());

        // Account scope with value type serverAttr: servers of the synced account are tagged with
        // the value of their hostname column.
        postAs(admin, "/server/autoTags", Map.of("tagType", "custom", "tagKey", key, "tagAlias", "主机名", "tagScope", "account",
                "account", syncedAccountId(), "tagValueType", "serverAttr", "serverAttr", "hostname"));

        // The tag type is sent as custom and read back as CUSTOM.
        assertEquals(Map.of("tag_alias", "主机名", "tag_type", "CUSTOM"), jdbcTemplate.queryForMap("select tag_alias, tag_type from tag where tag_key = ?", key));
        assertEquals(column(server, "hostname"), jdbcTemplate.queryForObject("select v.tag_value from tag_mapping m join tag_value v on v.id = m.tag_value_id"
                + " where m.resource_id = ? and m.tag_key = ?", String.class, server, key));
        // The task row is read straight away with no waiting, unlike the script case below, which
        // polls for its task.
        assertEquals("FINISHED", jdbcTemplate.queryForObject("select status from server_tag_task where cloud_server_id = ?", String.class, server));
    }

    @Test
    void autoTagsTagServersWithTheOutputOfAScript() throws Exception {
        String server = newServer(unique("script"));
        String key = unique("key");
        // Gives the server a management address, an OS and credentials before the script task is
        // created for it.
        postAs(admin(), "/server/update/" + server, JSON.parseObject("{\"managementIp\":\"127.0.2.21\",\"os\":\"CentOS\","
                + "\"credentials\":[{\"username\":\"root\",\"password\":\"pw-3\"}]}"));
        // The script's tier placeholder has a default of web. The stored content is expected to be
        // the script with web substituted, and the tag value web matches the last line the script
        // echoes.
        JSONObject request = JSON.parseObject("{\"tagType\":\"system\",\"tagKey\":\"" + key + "\",\"tagScope\":\"all\",\"tagValueType\":\"script\","
                + "\"middleware\":{\"os\":\"Linux\",\"osVersion\":\"[\\\"7\\\"]\",\"script\":\"echo probing\\necho ${{tier}}\",\"parameter\":\"[{\\\"key\\\":\\\"tier\\\",\\\"defaultValue\\\":\\\"web\\\"}]\","
                + "\"programPath\":\"/bin/bash\",\"scriptType\":\"SHELL\",\"timeout\":30}}");

        postAs(admin(), "/server/autoTags", request);

        // The task row may appear only later, so the condition is polled until a row exists before
        // its status and content are read.
        await("the script's tag task", () -> jdbcTemplate.queryForObject("select count(*) from server_tag_task where cloud_server_id = ?", Integer.class, server) > 0);
        assertEquals(Map.of("status", "FINISHED", "content", "echo probing\necho web"),
                jdbcTemplate.queryForMap("select status, content from server_tag_task where cloud_server_id = ?", server));
        assertEquals("web", jdbcTemplate.queryForObject("select v.tag_value from tag_mapping m join tag_value v on v.id = m.tag_value_id"
                + " where m.resource_id = ? and m.tag_key = ?", String.class, server, key));
    }
}
