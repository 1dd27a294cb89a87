/*
 * Runs single-VM orders end to end: apply, approve, then process. The tests compare the
 * cloud_server, vm_ip, vm_resource_allocate and vm_order_check rows with the machines that the
 * provider registered for PLATFORM reports. setUp calls setUpOrdering, which gives each test a
 * user, a product and an account. standIn, credential and standInVm read the provider's inventory
 * directly, apart from the module's own tables. One test creates and then terminates a machine
 * there, first to cause a name clash and then to clear it. Other tests cover a missing workspace,
 * a short order window, voiding with release, and the startup stop of orders left PROCESSING.
 */
package com.bralelor.vm.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.sdk.stub.VsphereStubProvider;
import com.bralelor.vm.service.OrderService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Automatic: approved orders are run by ResourceService.handleOrders; the VM is created on the stand-in.
 * Automatic: stopping orders caught processing at start. Retry, and void with release.
 */
class OrderProcessingTest extends OrderTestSupport {

    /**
     * Gives the tests direct access to the provider for PLATFORM, so they can create, list and
     * terminate machines beside the module.
     */
    @Autowired
    private CloudProviderManager cloudProviderManager;
    /**
     * Used only to call suspendProcessingOrders without restarting the application context.
     */
    @Autowired
    private OrderService orderService;

    @BeforeEach
    void setUp() throws Exception {
        setUpOrdering();
    }

    @Test
    void approvedOrderCreatesEachVmWithItsOwnNameAddressAndHost() throws Exception {
        // Three addresses for two VMs, so one must still be free at the end.
        String ipPoolId = newIpPool(accountId, 3);
        String web = unique("web");
        List<String> names = List.of(web + "a", web + "b");
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, String.join(",", names), "web01,web02"), 2, 0L));
        String itemId = itemId(orderId);
        // inet_aton sorts the addresses numerically, so a .9 address comes before a .10 one,
        // unlike a text sort. The i-th address is expected to go to the i-th name in instance_name
        // order.
        List<String> heldIps = jdbcTemplate.queryForList("select ip from vm_ip where order_item_id = ? order by inet_aton(ip)", String.class, itemId);
        // Hosts taken in id order are matched to VMs taken in name order. The test therefore
        // expects the reservations to be made in the same order as the names.
        List<String> allocatedHosts = jdbcTemplate.queryForList("select host from vm_resource_allocate where order_item_id = ? order by id", String.class, itemId);
        approve(orderId, new JSONArray());
        process(orderId);

        assertEquals("FINISHED", orderStatus(orderId));
        assertEquals("FINISHED", one("select status from order_item where id = ?", itemId));
        List<Map<String, Object>> servers = jdbcTemplate.queryForList("select s.* from cloud_server s join order_item_resource r on r.resource_id = s.id"
                + " where r.order_item_id = ? order by s.instance_name", itemId);
        assertEquals(names, servers.stream().map(server -> server.get("instance_name")).toList());
        // For each VM, the loop checks its account, the address it took, its management IP, its
        // product, its applicant, and what the provider reports for it.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> server = servers.get(i);
            assertEquals(accountId, server.get("account_id"));
            Map<String, Object> ip = jdbcTemplate.queryForMap("select * from vm_ip where resource_id = ?", server.get("id"));
            assertEquals(heldIps.get(i), ip.get("ip"));
            assertEquals("used", ip.get("status"));
            assertEquals("vm", ip.get("resource_type"));
            assertEquals(ip.get("ip"), server.get("management_ip"));
            Map<String, Object> vmServer = jdbcTemplate.queryForMap("select * from vm_cloud_server where cloud_server_id = ?", server.get("id"));
            assertEquals(productId, vmServer.get("product_id"));
            assertEquals(userId, vmServer.get("apply_user"));

            F2CInstance created = standInVm(names.get(i));
            assertEquals(server.get("instance_uuid"), created.getInstanceUuid());
            assertEquals("Running", created.getInstanceStatus());
            // The hostnames web01 and web02 from the form follow the names in the same order.
            assertEquals("web0" + (i + 1), created.getHostname());
            assertEquals(List.of(heldIps.get(i)), created.getIpArray());
            assertEquals(allocatedHosts.get(i), created.getHost());
        }
        // The resource log endpoint returns, for each order item, the item, its product and its
        // log list. The first entry must be this item, and its list must include the operation
        // text being checked.
        JSONObject serverLogs = JSON.parseArray(getAs(user, "/order/log/resourceId/" + servers.get(0).get("id"))).getJSONObject(0);
        assertEquals(itemId, serverLogs.getJSONObject("orderItem").getString("id"));
        assertEquals(productId, serverLogs.getJSONObject("product").getString("id"));
        assertTrue(serverLogs.getJSONArray("orderItemLogList").stream().anyMatch(log -> "结束: 创建资源".equals(((JSONObject) log).getString("operation"))), serverLogs.toJSONString());
        // the third address stays free, the reservations of the order are spent and its name holds released
        assertEquals(1, count("select count(*) from vm_ip where ip_pool_id = ? and status = 'available'", ipPoolId));
        assertEquals(0, count("select count(*) from vm_resource_allocate where order_item_id = ? and deleted = 0", itemId));
        assertEquals(0, count("select count(*) from vm_order_check where order_id = ?", orderId));
    }

    @Test
    void failedCreationEndsInErrorAndRetryRunsTheOrderAgain() throws Exception {
        // a machine of that name already stands in vCenter, unknown to the module
        String vmName = unique("taken");
        // Creates a machine with the same vmName directly through VsphereStubProvider, outside the
        // module. The order's creation then fails, and its logs mention the name.
        String clashUuid = JSON.parseObject(((VsphereStubProvider) standIn()).createResource(JSON.toJSONString(Map.of("credential", VSPHERE_CREDENTIAL,
                "templateName", "CentOS 7.9 64bit template", "cluster", "Cluster-A", "vmName", vmName)))).getString("resourceId");
        String ipPoolId = newIpPool(accountId, 1);
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, vmName, "db01"), 1, 0L));
        String itemId = itemId(orderId);
        approve(orderId, new JSONArray());
        process(orderId);

        assertEquals("ERROR", orderStatus(orderId));
        assertEquals("ERROR", one("select status from order_item where id = ?", itemId));
        // At least one failed log (result 0) of the item mentions the clashing name, and no server
        // is attached to the item.
        assertTrue(count("select count(*) from order_item_log where order_item_id = ? and result = 0 and output like ?", itemId, "%" + vmName + "%") > 0);
        assertEquals(0, count("select count(*) from order_item_resource where order_item_id = ?", itemId));
        // the address stays held by the item for the next attempt
        assertEquals(itemId, one("select order_item_id from vm_ip where ip_pool_id = ?", ipPoolId));

        // Terminating the clashing machine is what lets the retried run succeed.
        TerminateInstanceRequest terminate = new TerminateInstanceRequest();
        terminate.setCredential(VSPHERE_CREDENTIAL);
        terminate.setInstanceId(clashUuid);
        assertTrue(standIn().terminateInstance(terminate));
        // The retry request carries an empty orderItems list. process then runs the order a second
        // time.
        assertEquals(200, postJson(admin(), "/order/retry/" + orderId, Map.of("orderItems", List.of())).getResponse().getStatus());
        // the failed attempt's logs of the machine are kept apart as the retried attempt's
        assertEquals(0, count("select count(*) from order_item_log where order_item_id = ? and result = 0 and resource_id is not null", itemId));
        // For an item with id X, the failed logs are found under X-retry.
        assertTrue(count("select count(*) from order_item_log where order_item_id = ? and result = 0", itemId + "-retry") > 0);
        process(orderId);

        assertEquals("FINISHED", orderStatus(orderId));
        Map<String, Object> server = jdbcTemplate.queryForMap("select s.* from cloud_server s join order_item_resource r on r.resource_id = s.id where r.order_item_id = ?", itemId);
        assertEquals(vmName, server.get("instance_name"));
        // The retried run gives the address the item kept to the new server.
        assertEquals(server.get("id"), one("select resource_id from vm_ip where ip_pool_id = ?", ipPoolId));
        assertEquals(server.get("instance_uuid"), standInVm(vmName).getInstanceUuid());
    }

    @Test
    void orderWithoutWorkspaceEndsInErrorWithoutHoldingUpTheOthers() throws Exception {
        // an administrator's orders carry no workspace
        String noWorkspace = apply(user, applyRequest(productId, form(null, unique("nows"), "nows"), 1, 0L));
        approve(noWorkspace, new JSONArray());
        // workspace_id is cleared only after approval, so the order fails when it runs. next is
        // still processed and finishes, so one failing order does not block the others.
        jdbcTemplate.update("update `order` set workspace_id = null where id = ?", noWorkspace);
        String next = apply(user, applyRequest(productId, form(null, unique("next"), "next"), 1, 0L));
        approve(next, new JSONArray());
        process(noWorkspace);
        process(next);

        assertEquals("ERROR", orderStatus(noWorkspace));
        // The log output must contain the message in the pattern. The match is by substring.
        assertTrue(count("select count(*) from order_item_log where order_item_id = ? and output like '%未找到订单的工作空间%'", itemId(noWorkspace)) > 0);
        assertEquals("FINISHED", orderStatus(next));
    }

    @Test
    void immediateOrderIsRunEvenWithAShortOrderWindow() throws Exception {
        String orderId = apply(user, applyRequest(productId, form(null, unique("now"), "now"), 1, 0L));
        approve(orderId, new JSONArray());
        // The window value is shortened for this test only. The finally block restores the large
        // value even if processing fails, because system_parameter is shared by all tests. The
        // order applied with 0L still runs.
        jdbcTemplate.update("update system_parameter set param_value = '600000' where param_key = 'self.service.order.windowTime'");
        try {
            process(orderId);
        } finally {
            jdbcTemplate.update("update system_parameter set param_value = '99999999999999' where param_key = 'self.service.order.windowTime'");
        }
        assertEquals("FINISHED", orderStatus(orderId));
    }

    @Test
    void voidingWithReleaseDestroysTheOrdersVms() throws Exception {
        String ipPoolId = newIpPool(accountId, 1);
        String vmName = unique("gone");
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, vmName, "gone"), 1, 0L));
        approve(orderId, new JSONArray());
        process(orderId);
        String serverId = one("select resource_id from order_item_resource where order_id = ?", orderId);

        // Voiding with release deletes the machine: cloud_server shows Deleted, the provider no
        // longer lists the name, and the address goes back to available with no resource.
        assertEquals(200, postJson(admin(), "/order/cancel/release/" + orderId, "").getResponse().getStatus());

        assertEquals("CANCELED", orderStatus(orderId));
        assertEquals("Deleted", one("select instance_status from cloud_server where id = ?", serverId));
        assertTrue(standIn().getF2CInstances(credential()).stream().noneMatch(instance -> vmName.equals(instance.getName())));
        Map<String, Object> ip = jdbcTemplate.queryForMap("select * from vm_ip where ip_pool_id = ?", ipPoolId);
        assertEquals("available", ip.get("status"));
        assertEquals(null, ip.get("resource_id"));
    }

    /** Orders left in PROCESSING when the program starts are stopped and their held addresses freed. */
    @Test
    void ordersCaughtProcessingAtStartAreStopped() throws Exception {
        String ipPoolId = newIpPool(accountId, 1);
        // The start time is a day in the future. The order and its item are then set to PROCESSING
        // directly in the database.
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, unique("cut"), "cut"), 1, System.currentTimeMillis() + 86400000L));
        String itemId = itemId(orderId);
        jdbcTemplate.update("update `order` set status = 'PROCESSING' where id = ?", orderId);
        jdbcTemplate.update("update order_item set status = 'PROCESSING' where id = ?", itemId);

        // Called with null. The order ends in ERROR, the item in TERMINATED with exactly one
        // termination log, and its held address becomes available.
        orderService.suspendProcessingOrders(null);

        assertEquals("ERROR", orderStatus(orderId));
        assertEquals("TERMINATED", one("select status from order_item where id = ?", itemId));
        assertEquals(1, count("select count(*) from order_item_log where order_item_id = ? and operation = '进程终止'", itemId));
        assertEquals("available", one("select status from vm_ip where ip_pool_id = ?", ipPoolId));
    }

    /**
     * Looks up the provider for PLATFORM through CloudProviderManager. The cast to
     * VsphereStubProvider above works only while that class is the registered provider.
     */
    private ICloudProvider standIn() {
        return cloudProviderManager.getCloudProvider(PLATFORM);
    }

    /**
     * Builds the JSON that getF2CInstances takes, wrapping VSPHERE_CREDENTIAL under the key
     * credential.
     */
    private String credential() {
        return JSON.toJSONString(Map.of("credential", VSPHERE_CREDENTIAL));
    }

    /**
     * Finds a machine by exact name in the provider's full list. If several share the name the
     * first listed wins, and if none has it, orElseThrow fails the test.
     */
    private F2CInstance standInVm(String name) throws Exception {
        return standIn().getF2CInstances(credential()).stream()
                .filter(instance -> name.equals(instance.getName())).findFirst().orElseThrow();
    }
}
