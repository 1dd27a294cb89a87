/*
 * Creates orders on existing servers through the server endpoints, as a workspace user or an
 * admin, then reads the order, order_item, order_item_spec, order_item_resource and flow tables to
 * check what was written and that the server itself is unchanged. A user's request becomes an
 * UNCHECKED order with an approval process, while an admin's skips approval and, where checked,
 * lands in the root workspace. Servers, workspaces, sessions and the synced account come from
 * ServerTestSupport. This class adds lookups for orders and approvals, and fixtures for clone
 * requests and IP pools whose addresses answer ping only where a test wants it.
 */
package com.bralelor.vm.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Orders on existing servers, as they are created (processing approved orders is another job's): recycle, config
 * change, disk change, expiry, batch clone and its network picker, middleware deployment.
 */
class CloudServerOrderTest extends ServerTestSupport {

    /**
     * Declared long so that multiples such as 30 * DAY (2,592,000,000) stay long rather than
     * overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;


    /** The orders that name the server, of the type. */
    private List<Map<String, Object>> orders(String serverId, String type) {
        // Orders reach servers only through order_item_resource, so the subquery finds every order
        // with an item on the server; `order` is quoted because it is an SQL keyword.
        return jdbcTemplate.queryForList("select o.* from `order` o where o.type = ? and o.id in"
                + " (select order_id from order_item_resource where resource_id = ?)", type, serverId);
    }

    private Map<String, Object> order(String serverId, String type) {
        List<Map<String, Object>> orders = orders(serverId, type);
        // Requires exactly one order of the type; tests that make two use orders and tell them
        // apart by id.
        assertEquals(1, orders.size(), "orders of type " + type);
        return orders.get(0);
    }

    /** The approval process of the order and the user its approval task is assigned to. */
    private Map<String, Object> approval(Map<String, Object> order) {
        // queryForMap fails unless exactly one row matches, so this also checks that the order's
        // process has a single task.
        return jdbcTemplate.queryForMap("select p.model_id, p.apply_user, p.process_status, t.assignee, t.task_status from flow_process p"
                + " join flow_task t on t.process_id = p.process_id where p.business_key = ? and p.process_id = ?", order.get("id"), order.get("process_id"));
    }

    private int approvals(Map<String, Object> order) {
        // Counts processes by business key only; zero means the order never entered approval.
        return jdbcTemplate.queryForObject("select count(*) from flow_process where business_key = ?", Integer.class, order.get("id"));
    }

    private String userId(MockHttpSession session) {
        // The session stores the logged-in user under "user"; its id is what the order's
        // apply_user holds.
        return ((com.bralelor.commons.server.model.SessionUser) session.getAttribute("user")).getId();
    }

    @Test
    void recycleCreatesADeleteOrderAwaitingApproval() throws Exception {
        String workspace = newWorkspace();
        String first = newServer(unique("recycle"));
        String second = newServer(unique("recycle"));
        String foreign = newServer(unique("recycle"));
        moveTo(first, workspace);
        moveTo(second, workspace);
        MockHttpSession user = userSession("USER", workspace);

        // Both servers in one request share a single order, as the next assertions check.
        postAs(user, "/server/recycle", Map.of("ids", List.of(first, second), "description", "no longer used"));

        Map<String, Object> order = order(first, "DELETE");
        assertEquals(order.get("id"), order(second, "DELETE").get("id"));
        assertEquals(List.of("UNCHECKED", workspace, userId(user), "no longer used"),
                List.of(order.get("status"), order.get("workspace_id"), order.get("apply_user"), order.get("description")));
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from order_item i join order_item_resource r on r.order_item_id = i.id"
                + " where i.order_id = ? and i.resource_type = 'vm' and i.status = 'UNCHECKED'", Integer.class, order.get("id")));
        // Spec rows record the instance names under the recycle type name; both lists are sorted
        // so their order does not matter.
        assertEquals(List.of(column(first, "instance_name"), column(second, "instance_name")).stream().sorted().toList(), jdbcTemplate.queryForList(
                "select resource from order_item_spec where order_id = ? and type_name = '回收虚拟机' order by resource", String.class, order.get("id")));
        assertEquals(Map.of("model_id", "vm_recycle", "apply_user", userId(user), "process_status", "RUNNING", "assignee", "admin", "task_status", "PENDING"),
                approval(order));
        // Creating the order leaves the server running.
        assertEquals("Running", cloudMachine(first).getInstanceStatus());

        // servers outside the user's workspace are refused before any order is made
        String refused = failure(() -> postAs(user, "/server/recycle", Map.of("ids", List.of(foreign), "description", "x")));
        // The whole request is refused, and no DELETE order exists for the foreign server.
        assertEquals("没有权限执行此操作或资源不存在", refused);
        assertEquals(List.of(), orders(foreign, "DELETE"));
    }

    @Test
    void configChangeOfAUserAwaitsApprovalWhileAnAdminsIsApproved() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("config"));
        moveTo(server, workspace);
        // The requested configuration is JSON text of name/value pairs: 4 CPUs and 8192 memory.
        String updated = "[{\"name\":\"cpuCount\",\"value\":4},{\"name\":\"memory\",\"value\":8192}]";
        long later = System.currentTimeMillis() + DAY;
        MockHttpSession user = userSession("USER", workspace);

        // startTime is a day ahead; the user also sends the current configuration as text.
        postAs(user, "/server/config/update/" + server, Map.of("currentText", "2C4G", "updatedText", updated, "description", "more load", "startTime", later));

        Map<String, Object> order = order(server, "UPDATE");
        assertEquals("UNCHECKED", order.get("status"));
        assertEquals(workspace, order.get("workspace_id"));
        Map<String, Object> item = jdbcTemplate.queryForMap("select * from order_item where order_id = ?", order.get("id"));
        assertEquals("vm_update", item.get("order_item_type"));
        assertEquals(updated, JSON.parseObject((String) item.get("details")).getString("updatedText"));
        // One spec row for the current configuration (2 CPU, 4 memory) and one for the request (4
        // CPU, 8192 stored as 8); memory comes back as Long and cpu as Integer, matching the
        // Map.of value types.
        assertEquals(List.of(Map.of("original", true, "cpu", 2, "memory", 4L), Map.of("original", false, "cpu", 4, "memory", 8L)), jdbcTemplate.queryForList(
                "select original, cpu, memory from order_item_spec where order_id = ? order by original desc", order.get("id")));
        assertEquals("vm_config_update", approval(order).get("model_id"));
        // The server keeps 2 CPUs until the order is carried out.
        assertEquals(2, cloudMachine(server).getCpu());

        postAs(admin(), "/server/config/update/" + server, Map.of("updatedText", updated, "description", "by admin", "startTime", later));

        // The admin's order is the UPDATE order whose id is not the user's.
        Map<String, Object> adminOrder = orders(server, "UPDATE").stream().filter(o -> !o.get("id").equals(order.get("id"))).findFirst().orElseThrow();
        assertEquals("APPROVED", adminOrder.get("status"));
        assertEquals("root", adminOrder.get("workspace_id"));
        // No flow process exists for the admin's order.
        assertEquals(0, approvals(adminOrder));
    }

    @Test
    void approverMayEditTheItemsOfAConfigChangeOrder() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("edit"));
        moveTo(server, workspace);
        postAs(userSession("USER", workspace), "/server/config/update/" + server, Map.of("currentText", "2C4G",
                "updatedText", "[{\"name\":\"cpuCount\",\"value\":4}]", "description", "more load", "startTime", System.currentTimeMillis() + DAY));
        Map<String, Object> order = order(server, "UPDATE");
        String item = jdbcTemplate.queryForObject("select id from order_item where order_id = ?", String.class, order.get("id"));
        // The admin's pending task in the order's process; the approval call must name it.
        String task = jdbcTemplate.queryForObject("select id from flow_task where process_id = ? and assignee = 'admin'", String.class, order.get("process_id"));

        // The approver edits the stored details, raising the requested CPUs from 4 to 8, and sends
        // them with the approval.
        JSONObject details = JSON.parseObject(jdbcTemplate.queryForObject("select details from order_item where id = ?", String.class, item));
        details.put("updatedText", "[{\"name\":\"cpuCount\",\"value\":8}]");

        postAs(admin(), "/order/approval", Map.of("order", Map.of("id", order.get("id"), "processId", order.get("process_id"), "type", "UPDATE"),
                "orderItems", List.of(Map.of("id", item, "details", details.toJSONString())), "taskId", task, "remarks", "ok"));

        // JSONObject equality compares contents, so the stored details must equal the edited ones
        // exactly.
        assertEquals(details, JSON.parseObject(jdbcTemplate.queryForObject("select details from order_item where id = ?", String.class, item)));
        assertEquals("APPROVED", jdbcTemplate.queryForObject("select status from `order` where id = ?", String.class, order.get("id")));
    }

    @Test
    void configChangeOverTheWorkspaceQuotaIsRefused() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("quota"));
        moveTo(server, workspace);
        // The workspace quota caps CPUs at 3 and sets allocation beyond the quota to NO; below,
        // asking for 4 is refused and asking for 3 is accepted.
        jdbcTemplate.update("insert into vm_configuration (`key`, workspace_id, value) values ('workspace_quota_setting', ?, ?)", workspace,
                "{\"vmCount\":10,\"vmCpuCount\":3,\"vmMemSize\":100,\"vmDiskSize\":1000,\"vmSnapshotCount\":3,\"vmAllocateResourceIfExceed\":\"NO\"}");
        MockHttpSession user = userSession("USER", workspace);

        String refused = failure(() -> postAs(user, "/server/config/update/" + server,
                Map.of("updatedText", "[{\"name\":\"cpuCount\",\"value\":4}]", "description", "more load")));

        assertEquals("虚拟机资源超出工作空间配额", refused);
        // The refusal writes no order.
        assertEquals(List.of(), orders(server, "UPDATE"));

        // within the quota the order is made
        postAs(user, "/server/config/update/" + server, Map.of("updatedText", "[{\"name\":\"cpuCount\",\"value\":3}]", "description", "a bit more"));
        assertEquals("UNCHECKED", order(server, "UPDATE").get("status"));
    }

    @Test
    void diskChangeCreatesADiskOrderAwaitingApproval() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("disk"));
        moveTo(server, workspace);
        MockHttpSession user = userSession("USER", workspace);
        // The first entry grows an existing disk, addressed by the server's uuid plus ":2000",
        // from 40 to 60; the second adds a new disk of 20.
        String disks = "[{\"diskId\":\"" + uuidOf(server) + ":2000\",\"size\":40,\"newSize\":60},{\"isAdd\":true,\"size\":0,\"newSize\":20}]";

        postAs(user, "/server/disk/update/" + server, Map.of("autoMount", false, "currentText", "[]", "updatedText", disks, "description", "logs"));

        Map<String, Object> order = order(server, "DISK_UPDATE");
        assertEquals("UNCHECKED", order.get("status"));
        assertEquals("logs", order.get("description"));
        Map<String, Object> item = jdbcTemplate.queryForMap("select * from order_item where order_id = ?", order.get("id"));
        assertEquals("disk", item.get("resource_type"));
        assertEquals(disks, JSON.parseObject((String) item.get("details")).getString("updatedText"));
        // Original total 40; requested total 60 + 20 = 80.
        assertEquals(List.of(Map.of("original", true, "disk", 40L), Map.of("original", false, "disk", 80L)), jdbcTemplate.queryForList(
                "select original, disk from order_item_spec where order_id = ? order by original desc", order.get("id")));
        assertEquals("vm_disk_update", approval(order).get("model_id"));
        // The server's disk stays 40 until the order is carried out.
        assertEquals(40, cloudMachine(server).getDisk());
    }

    @Test
    void expiryIsSetDirectlyUnlessAUserExtendsIt() throws Exception {
        String workspace = newWorkspace();
        String server = newServer(unique("expiry"));
        moveTo(server, workspace);
        MockHttpSession admin = admin();
        MockHttpSession user = userSession("USER", workspace);
        long now = System.currentTimeMillis();
        String expiry = "select expired_time from vm_cloud_server where cloud_server_id = ?";

        // An admin's change is written at once and the endpoint answers "true"; the second change
        // shows it can be set again.
        assertEquals("true", postAs(admin, "/server/expired-time/update/" + server, Map.of("expiredTime", now + 10 * DAY)));
        assertEquals(now + 10 * DAY, jdbcTemplate.queryForObject(expiry, Long.class, server));
        assertEquals("true", postAs(admin, "/server/expired-time/update/" + server, Map.of("expiredTime", now + 20 * DAY)));
        assertEquals(now + 20 * DAY, jdbcTemplate.queryForObject(expiry, Long.class, server));
        // a user extending it asks for approval
        assertEquals("false", postAs(user, "/server/expired-time/update/" + server, Map.of("expiredTime", now + 30 * DAY, "description", "project extended")));
        assertEquals(now + 20 * DAY, jdbcTemplate.queryForObject(expiry, Long.class, server));
        Map<String, Object> order = order(server, "SERVER_EXPIRE_UPDATE");
        assertEquals("UNCHECKED", order.get("status"));
        assertEquals("vm_renew", approval(order).get("model_id"));
        assertEquals("修改到期时间", jdbcTemplate.queryForObject("select type_name from order_item_spec where order_id = ?", String.class, order.get("id")));
        // The requested time sits inside details.updatedText, which is JSON text itself, so it is
        // parsed twice.
        assertEquals(now + 30 * DAY, JSON.parseObject(JSON.parseObject((String) jdbcTemplate.queryForObject(
                "select details from order_item where order_id = ?", String.class, order.get("id"))).getString("updatedText")).getLongValue("expiredTime"));

        // The same extension without a description is refused.
        String noReason = failure(() -> postAs(user, "/server/expired-time/update/" + server, Map.of("expiredTime", now + 30 * DAY)));
        assertEquals("修改原因不能为空", noReason);

        // shortening needs no approval
        assertEquals("true", postAs(user, "/server/expired-time/update/" + server, Map.of("expiredTime", now + 5 * DAY)));
        // A user shortening the expiry from +20 to +5 days is applied directly.
        assertEquals(now + 5 * DAY, jdbcTemplate.queryForObject(expiry, Long.class, server));

        // A time in the past is refused even for an admin.
        String past = failure(() -> postAs(admin, "/server/expired-time/update/" + server, Map.of("expiredTime", now - DAY)));
        assertEquals("日期选择必选大于当前日期", past);
        // Only the one extension order exists: the refused calls and the direct changes made none.
        assertEquals(1, orders(server, "SERVER_EXPIRE_UPDATE").size());
    }

    @Test
    void batchCloneReservesTheAddressAndNameAndAwaitsApproval() throws Exception {
        // The template is made on "Cluster-B"; the picker returns only network-41 for it.
        String template = newServer(unique("tmpl"), "Cluster-B");
        String workspace = newWorkspace();
        moveTo(template, workspace);
        MockHttpSession user = userSession("USER", workspace);

        // the network picker offers the networks of the template's host
        JSONArray networks = JSON.parseArray(postAs(user, "/server/getClusterNetworksByVmName", template));
        assertEquals(List.of("network-41"), networks.stream().map(n -> ((JSONObject) n).getString("id")).toList());

        // A never-answering address in a new pool linked to network-41 for the synced account.
        String ip = freeIp();
        pool(ip);
        String tagValue = unique("tv");
        // The template carries an "owner" tag; the clone asks for that key, and the order records
        // the template's tag value id.
        jdbcTemplate.update("insert into tag_value (id, tag_key, tag_value) values (?, 'owner', 'ops')", tagValue);
        jdbcTemplate.update("insert into tag_mapping (id, resource_id, tag_key, tag_value_id) values (?, ?, 'owner', ?)", unique("tm"), template, tagValue);
        Map<String, Object> clone = clone(template, "select_from_ippool", ip);
        clone.put("tags", List.of(Map.of("tagKey", "owner", "hidden", true)));

        // a user who may only view servers clones none
        String viewer = unique("role");
        // A role under USER with only the read permission for servers.
        jdbcTemplate.update("insert into role (id, name, parent_id) values (?, ?, 'USER')", viewer, viewer);
        jdbcTemplate.update("insert into role_permission (role_id, permission) values (?, 'CLOUD_SERVER:READ')", viewer);
        assertTrue(failure(() -> postAs(userSession(viewer, workspace), "/server/batchClone", Map.of("servers", List.of(clone))))
                .startsWith("Not authorized"));
        // No name reservation row exists for the refused clone.
        assertEquals(0, count("select count(*) from vm_order_check where vm_name = ?", clone.get("vmName")));

        assertEquals("提交成功！", postAs(user, "/server/batchClone", Map.of("servers", List.of(clone))));

        // vm_order_check links the reserved VM name to its order.
        Map<String, Object> order = jdbcTemplate.queryForMap("select * from `order` where id = (select order_id from vm_order_check where vm_name = ?)", clone.get("vmName"));
        assertEquals(List.of("VM_CLONE", "UNCHECKED", "vm_clone"), List.of(order.get("type"), order.get("status"), approval(order).get("model_id")));
        Map<String, Object> item = jdbcTemplate.queryForMap("select * from order_item where order_id = ?", order.get("id"));
        JSONObject details = JSON.parseObject((String) item.get("details"));
        // Gateway and mask come from the pool's address row, and the network and template from the
        // request.
        assertEquals(List.of(ip, "127.18.0.1", "255.254.0.0", "network-41", template), List.of(details.getString("ip"), details.getString("gateway"),
                details.getString("mask"), details.getString("network"), details.getString("templateId")));
        assertEquals(tagValue, details.getJSONArray("tags").getJSONObject(0).getString("tagValueId"));
        // The address is marked used and tied to the order item before approval.
        assertEquals(Map.of("status", "used", "order_item_id", item.get("id")), jdbcTemplate.queryForMap("select status, order_item_id from vm_ip where ip = ?", ip));

        // the address is now taken
        clone.put("vmName", unique("clone"));
        // A clone under a new name asking for the same address is refused, and the message names
        // the address.
        String taken = failure(() -> postAs(user, "/server/batchClone", Map.of("servers", List.of(clone))));
        assertTrue(taken.contains("IP[" + ip + "]"), taken);
    }

    @Test
    void cloneByAnAdminIsApprovedAndAnExistingNameIsRefused() throws Exception {
        String template = newServer(unique("tmpl"));
        String ip = freeIp();
        pool(ip);
        Map<String, Object> clone = clone(template, "select_from_ippool", ip);

        // An admin gets a different success message, pointing to the order page.
        assertEquals("提交成功，请到订单页面查看进度！", postAs(admin(), "/server/batchClone", Map.of("servers", List.of(clone))));
        Map<String, Object> order = jdbcTemplate.queryForMap("select * from `order` where id = (select order_id from vm_order_check where vm_name = ?)", clone.get("vmName"));
        assertNotEquals("UNCHECKED", order.get("status"));
        assertEquals(0, approvals(order));
        // an admin's clone order has no workspace, which stops the scheduled order processing (ResourceService.handleOrders
        // keys a ConcurrentHashMap by workspace id): taken out so it does not hold up other tests' orders
        jdbcTemplate.update("delete from `order` where id = ?", order.get("id"));

        // The clone asks for the template's own name, which an existing server already has.
        String name = column(template, "instance_name");
        String secondIp = freeIp();
        pool(secondIp);
        Map<String, Object> named = clone(template, "select_from_ippool", secondIp);
        named.put("vmName", name);
        String refused = failure(() -> postAs(admin(), "/server/batchClone", Map.of("servers", List.of(named))));
        assertTrue(refused.startsWith("已存在以下机器名的机器"), refused);
        // Neither the name nor the second address is reserved: the refusal comes first.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from vm_order_check where vm_name = ?", Integer.class, name));
        assertEquals("available", jdbcTemplate.queryForObject("select status from vm_ip where ip = ?", String.class, secondIp));
    }

    @Test
    void cloneFromAPoolTakesTheFirstAddressNoOneAnswersOn() throws Exception {
        String template = newServer(unique("tmpl"));
        String workspace = newWorkspace();
        moveTo(template, workspace);
        // the loopback broadcast address: the kernel refuses to ping it, so nothing answers and no packet leaves
        String free = "127.255.255.255";
        // Removes any leftover row with this address, so the single-row lookups by ip stay unique.
        jdbcTemplate.update("delete from vm_ip where ip = ?", free);
        Map<String, Object> clone = clone(template, "auto_from_ippool", null);
        clone.put("ipPool", pool("127.0.0.1", free));

        postAs(userSession("USER", workspace), "/server/batchClone", Map.of("servers", List.of(clone)));

        String details = jdbcTemplate.queryForObject("select details from order_item where order_id = (select order_id from vm_order_check where vm_name = ?)",
                String.class, clone.get("vmName"));
        assertEquals(free, JSON.parseObject(details).getString("ip"));
        // the address that answered is marked as taken by another device
        assertEquals(List.of(Map.of("ip", "127.0.0.1", "status", "used", "resource_type", "ping"), Map.of("ip", free, "status", "used", "resource_type", "order")),
                jdbcTemplate.queryForList("select ip, status, resource_type from vm_ip where ip_pool_id = ? order by inet_aton(ip)", clone.get("ipPool")));
    }

    /**
     * A mutable copy, because callers add ip, tags, vmName or ipPool afterwards; the null check is
     * needed because Map.of rejects null values.
     */
    private Map<String, Object> clone(String template, String distribution, String ip) throws Exception {
        Map<String, Object> clone = new HashMap<>(Map.of("templateId", template, "templateName", column(template, "instance_name"),
                "vmName", unique("clone"), "accountId", syncedAccountId(), "networkDistribution", distribution));
        if (ip != null) {
            clone.put("ip", ip);
        }
        return clone;
    }

    /**
     * A random loopback-scoped link-local address from fe80::1 to fe80::fffe, drawn again while
     * any vm_ip row holds it.
     */
    private String freeIp() {
        String ip;
        do {
            // link-local on the loopback device: the kernel routes no packet there, so nothing answers
            ip = "fe80::" + Integer.toHexString(1 + (int) (Math.random() * 0xfffe)) + "%1";
        } while (jdbcTemplate.queryForObject("select count(*) from vm_ip where ip = ?", Integer.class, ip) > 0);
        return ip;
    }

    /** A new IP pool of the account on network-41 with the free addresses; its id. */
    private String pool(String... ips) throws Exception {
        // The unique id serves as both pool id and name.
        String pool = unique("pool");
        jdbcTemplate.update("insert into vm_ip_pool (id, name) values (?, ?)", pool, pool);
        jdbcTemplate.update("insert into ip_pool_account (id, cloud_account_id, ip_pool_id) values (?, ?, ?)", unique("ipa"), syncedAccountId(), pool);
        // Links the pool to the synced account's network-41 row, which is the network the clone
        // requests use.
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) values (?, "
                + "(select id from cloud_network where cloud_credential_id = ? and network_id = 'network-41'), ?)", unique("nip"), syncedAccountId(), pool);
        for (String ip : ips) {
            jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, gateway, mask) values (?, ?, ?, '127.18.0.1', '255.254.0.0')", unique("vmip"), pool, ip);
        }
        return pool;
    }

    @Test
    void middlewareDeploymentMakesAnItemPerMiddlewareAndServer() throws Exception {
        String workspace = newWorkspace();
        String first = newServer(unique("mw"));
        String second = newServer(unique("mw"));
        moveTo(first, workspace);
        moveTo(second, workspace);
        // Two middlewares on two servers should make four items, one per pair.
        List<Map<String, Object>> middlewares = List.of(Map.of("id", unique("nginx"), "name", "nginx", "script", "echo nginx"),
                Map.of("id", unique("redis"), "name", "redis", "script", "echo redis"));
        MockHttpSession user = userSession("USER", workspace);

        postAs(user, "/server/deployMiddleware", Map.of("servers", List.of(Map.of("id", first), Map.of("id", second)), "middlewareList", middlewares));

        Map<String, Object> order = order(first, "DEPLOY_MIDDLEWARE");
        assertEquals("UNCHECKED", order.get("status"));
        assertEquals(workspace, order.get("workspace_id"));
        assertEquals("vm_deploy_middleware", approval(order).get("model_id"));
        // Each item is keyed as middleware name plus server id; both sides are sorted, so row
        // order does not matter.
        assertEquals(List.of("nginx:" + first, "nginx:" + second, "redis:" + first, "redis:" + second).stream().sorted().toList(), jdbcTemplate.queryForList(
                "select i.details, r.resource_id from order_item i join order_item_resource r on r.order_item_id = i.id where i.order_id = ?", order.get("id"))
                .stream().map(r -> JSON.parseObject((String) r.get("details")).getString("name") + ":" + r.get("resource_id")).sorted().toList());

        // an admin's needs no approval
        String third = newServer(unique("mw"));
        // The admin deploys one middleware to a server outside the workspace.
        postAs(admin(), "/server/deployMiddleware", Map.of("servers", List.of(Map.of("id", third)), "middlewareList", middlewares.subList(0, 1)));
        Map<String, Object> adminOrder = order(third, "DEPLOY_MIDDLEWARE");
        assertNotEquals("UNCHECKED", adminOrder.get("status"));
        assertEquals("root", adminOrder.get("workspace_id"));
        assertEquals(0, approvals(adminOrder));

        // An empty server list is refused with the missing-parameters message.
        String empty = failure(() -> postAs(user, "/server/deployMiddleware", Map.of("servers", List.of(), "middlewareList", middlewares)));
        assertEquals("虚拟机 或者 中间件 为空，请检查参数！", empty);
    }
}
