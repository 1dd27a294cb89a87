/*
 * Exercises the snapshot endpoints and the web console through MockMvc against servers created by
 * the shared test support. Each result is checked at the plugin level and in the order_item_log
 * and operation_log tables. Helpers build snapshot request bodies, read the live snapshot tree
 * back from the plugin by instance UUID, and flatten that tree so a snapshot can be found by name
 * at any depth. createSnapshot posts the request, then polls for the finishing log row before
 * reading the tree, because creation completes in the background.
 */
package com.bralelor.vm.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.sdk.model.F2CSnapshot;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** Create, delete and revert snapshots; the web console. */
class SnapshotAndConsoleTest extends ServerTestSupport {


    /**
     * Calls the plugin's getVmF2CSnapshots directly with the credential and the server's UUID; the
     * cast expects a list of root snapshots, with later snapshots nested under getChildren.
     */
    @SuppressWarnings("unchecked")
    private List<F2CSnapshot> snapshots(String serverId) throws Exception {
        JSONObject request = new JSONObject();
        request.put("credential", VSPHERE_CREDENTIAL);
        request.put("resourceId", uuidOf(serverId));
        return (List<F2CSnapshot>) pluginService.executePluginMethod(cloudProviderManager.getCloudProvider(PLUGIN), "getVmF2CSnapshots", request.toJSONString());
    }

    private Map<String, Object> snapshotRequest(String serverId, String name) throws Exception {
        // The description is derived from the name, so name "first" gives "first taken", which the
        // first test checks.
        return Map.of("instanceUuid", uuidOf(serverId), "accountId", syncedAccountId(), "name", name, "description", name + " taken");
    }

    private String createSnapshot(MockHttpSession session, String serverId, String name) throws Exception {
        // Creation finishes in the background, so waiting for exactly one finishing row for this
        // server and name is what lets the lookup below see the new snapshot.
        assertEquals("true", postAs(session, "/snapshot/create", snapshotRequest(serverId, name)));
        await("snapshot " + name, () -> jdbcTemplate.queryForObject("select count(*) from order_item_log where resource_id = ? and operation = ?",
                Integer.class, serverId, "结束: 创建快照 " + name) == 1);
        // Searches the flattened tree, since a later snapshot is nested as a child of the earlier
        // one; orElseThrow fails the test if no snapshot carries the name.
        return snapshots(serverId).stream().flatMap(s -> flatten(s).stream()).filter(s -> s.getSnapshotName().equals(name)).findFirst().orElseThrow().getSnapshotId();
    }

    /**
     * Pre-order walk: the node first, then each child's subtree, so a chain first→second yields
     * [first, second].
     */
    private static List<F2CSnapshot> flatten(F2CSnapshot snapshot) {
        List<F2CSnapshot> all = new java.util.ArrayList<>(List.of(snapshot));
        snapshot.getChildren().forEach(c -> all.addAll(flatten(c)));
        return all;
    }

    @Test
    void snapshotsAreTakenInTheBackgroundWithinTheWorkspaceQuota() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("snap"));
        moveTo(server, workspace);
        // Limits the workspace to two snapshots through its quota setting row, so the third create
        // below is refused.
        jdbcTemplate.update("insert into vm_configuration (`key`, workspace_id, value) values ('workspace_quota_setting', ?, '{\"vmSnapshotCount\":2}')", workspace);
        MockHttpSession user = userSession("USER", workspace);

        createSnapshot(user, server, "first");
        createSnapshot(user, server, "second");

        // Index 0 is the root, and "second" appears as its child rather than a sibling, which is
        // why the count below flattens the tree.
        F2CSnapshot first = snapshots(server).get(0);
        assertEquals("first", first.getSnapshotName());
        assertEquals("first taken", first.getDescription());
        assertEquals("second", first.getChildren().get(0).getSnapshotName());
        // Each snapshot writes a start row and then an end row to order_item_log, and
        // operation_log holds one creation entry per snapshot attributed to the workspace.
        assertEquals(List.of("开始: 创建快照 first", "结束: 创建快照 first", "开始: 创建快照 second", "结束: 创建快照 second"), jdbcTemplate.queryForList(
                "select operation from order_item_log where resource_id = ? order by id", String.class, server));
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from operation_log where resource_id = ? and operation = '新建' and workspace_id = ?",
                Integer.class, server, workspace));

        // the snapshots of the whole tree count against the quota
        String overQuota = failure(() -> postAs(user, "/snapshot/create", snapshotRequest(server, "third")));
        assertEquals("快照数量超过配额", overQuota);
        // An empty name is rejected with its own message, and the tree still holds exactly two
        // snapshots afterwards.
        String noName = failure(() -> postAs(user, "/snapshot/create", snapshotRequest(server, "")));
        assertEquals("快照名称不能为空", noName);
        assertEquals(2, flatten(snapshots(server).get(0)).size());

        // and only servers of the user's workspace can have one
        String foreign = newServer(unique("snap"));
        String refused = failure(() -> postAs(user, "/snapshot/create", snapshotRequest(foreign, "mine")));
        assertEquals("没有权限执行此操作或资源不存在", refused);
        assertEquals(List.of(), snapshots(foreign));
    }

    @Test
    void revertingRestoresTheSnapshotsSizeAndDeletingRemovesIt() throws Exception {
        String server = newServer(unique("revert"));
        MockHttpSession admin = admin();
        String snapshotId = createSnapshot(admin, server, "base");
        JSONObject resize = new JSONObject();
        resize.put("credential", VSPHERE_CREDENTIAL);
        resize.put("resourceId", uuidOf(server));
        // Resizes through the plugin after the snapshot. CPU goes to 8 here, and the revert must
        // bring it back to 2, the count held when "base" was taken.
        resize.put("cpuCount", 8);
        pluginService.executePluginMethod(cloudProviderManager.getCloudProvider(PLUGIN), "allocateResource", resize.toJSONString(), "vm");
        assertEquals(8, cloudMachine(server).getCpu());
        // One body serves both revert and delete; snapshotId picks the target, and name appears in
        // the log messages.
        Map<String, Object> request = Map.of("instanceUuid", uuidOf(server), "accountId", syncedAccountId(), "name", "base", "snapshotId", snapshotId);

        assertEquals("true", postAs(admin, "/snapshot/revert", request));
        assertEquals(2, cloudMachine(server).getCpu());

        assertEquals("true", postAs(admin, "/snapshot/delete", request));
        assertEquals(List.of(), snapshots(server));
        // Excludes the creation rows so only revert and delete entries remain; the delete message
        // joins its parts with a comma.
        assertEquals(List.of("开始: 恢复快照 base", "结束: 恢复快照 base", "开始: 删除快照,base", "结束: 删除快照,base"), jdbcTemplate.queryForList(
                "select operation from order_item_log where resource_id = ? and operation not like '%创建快照%' order by id", String.class, server));
        assertEquals(List.of("恢复", "删除"), jdbcTemplate.queryForList(
                "select operation from operation_log where resource_id = ? and user_id = 'admin' order by create_time", String.class, server));

        // After deletion the same revert fails with a message naming the missing id, and a delete
        // without snapshotId is rejected by its own check.
        String gone = failure(() -> postAs(admin, "/snapshot/revert", request));
        assertTrue(gone.contains("找不到快照: " + snapshotId), gone);
        String noId = failure(() -> postAs(admin, "/snapshot/delete", Map.of("instanceUuid", uuidOf(server), "name", "base")));
        assertEquals("快照 ID 不能为空", noId);
    }

    @Test
    void webConsoleGetsATicketForTheMachine() throws Exception {
        String server = newServer(unique("vnc"));

        // Requesting HTML yields the vnc view; its model ticket must be a 36-character UUID-shaped
        // string and appear, with host and instance, as data attributes in the page.
        MvcResult result = mockMvc.perform(get("/tovnc").session(admin()).accept(MediaType.TEXT_HTML)
                .param("instanceId", uuidOf(server)).param("host", "esxi-a1.local").param("accountId", syncedAccountId())).andReturn();

        assertEquals("vnc", result.getModelAndView().getViewName());
        String ticket = (String) result.getModelAndView().getModel().get("ticket");
        assertTrue(ticket != null && ticket.matches("[0-9a-f-]{36}"), ticket);
        String page = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(page.contains("data-ticket=\"" + ticket + "\"") && page.contains("data-host=\"esxi-a1.local\"")
                && page.contains("data-instance=\"" + uuidOf(server) + "\""), page);

        // a user of another workspace gets no ticket for the machine
        MockHttpSession stranger = userSession("USER", newWorkspace());
        assertEquals("没有权限执行此操作或资源不存在", failure(() -> mockMvc.perform(get("/tovnc").session(stranger).accept(MediaType.TEXT_HTML)
                .param("instanceId", uuidOf(server)).param("host", "esxi-a1.local").param("accountId", syncedAccountId()))));
    }
}
