/*
 * Shared set-up and steps for the order tests: builds what an order needs through admin HTTP calls
 * and direct SQL inserts, fills the order form JSON, and drives an order through submit, approval
 * and processing. setUpOrdering must run first, because the short form helper reads the tag and
 * poolId fields it sets, and the tests submit through the user session it opens. Addresses get
 * generated IPv6 values from a per-run prefix and a static counter, so runs sharing a database get
 * distinct addresses. process triggers the order job and polls the order status for up to two
 * minutes.
 */
package com.bralelor.vm.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import com.bralelor.vm.service.ResourceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the order tests share: a workspace with a user, a resource pool on Cluster-A of the synced stand-in vSphere
 * account (found by a pool tag), an IP pool on its network, a published product, the order form a user fills in,
 * and the steps of an order (submit, approve, process).
 */
abstract class OrderTestSupport extends VmTestSupport {
    static final String PLATFORM = "bralelor-vsphere-plugin";
    /**
     * One network id is used in the pool configuration and the order form, and to link IP pools to
     * the account's cloud_network row.
     */
    static final String NETWORK = "network-41";
    /** Later than any test run: such orders wait for their start and are left alone by the order job. */
    static final long LATER = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    /** Keeps this run's addresses apart from those earlier runs left in the database. */
    private static final String IP_RUN = Integer.toHexString(new Random().nextInt(0xffff) + 1);
    /**
     * Start of the address counter: epoch seconds modulo 200, times 250; with a remainder of 137
     * it starts at 34250, and the first address uses 34251, written as hex 85cb.
     */
    private static final AtomicInteger IP_SEQUENCE = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 200) * 250);

    @Autowired
    protected ResourceService resourceService;

    /**
     * Set by setUpOrdering for each test instance and read by the helpers and tests.
     */
    String accountId;
    /**
     * {groupId, valueId} as returned by newPoolTag.
     */
    String[] tag;
    String poolId;
    String productId;
    String workspaceId;
    String userId;
    MockHttpSession user;

    /** The synced account, a capacity-checked pool with its tag, a product (VM name "web-${randomStr}") and a user. */
    void setUpOrdering() throws Exception {
        accountId = syncedAccountId();
        // The image is made available before the product that asks for CentOS 7 is created.
        centosImage(accountId);
        tag = newPoolTag();
        // The pool has capacity checking on, which the capacity holds checked by the tests depend
        // on.
        poolId = newPool(accountId, tag[1], true);
        // No product group; a null IP pool gives the product form DHCP.
        productId = newProduct(null, form(tag[0], tag[1], poolId, null, "web-${randomStr}", "web"));
        String[] workspaceUser = newWorkspaceUser();
        workspaceId = workspaceUser[0];
        userId = workspaceUser[1];
        // newUser created the user with USER_PASSWORD, so this login opens the user's session.
        user = login(userId, USER_PASSWORD);
    }

    /** The form of the set-up product with these names and addresses. */
    JSONArray form(String ipPoolId, String vmName, String hostname) {
        // Fills the six-argument form with the tag and pool from setUpOrdering.
        return form(tag[0], tag[1], poolId, ipPoolId, vmName, hostname);
    }

    /** A new workspace of the default organization with a USER of it (password USER_PASSWORD); {workspaceId, userId}. */
    String[] newWorkspaceUser() {
        String workspaceId = newWorkspace();
        return new String[]{workspaceId, newUser("USER", workspaceId)};
    }

    /** The administrator offers the stand-in's CentOS template as CentOS 7, with its login, as a user would configure it. */
    void centosImage(String accountId) throws Exception {
        // queryForObject needs exactly one CentOS image of the account; none or several make it
        // throw.
        String imageId = jdbcTemplate.queryForObject("select id from cloud_image where account_id = ? and image_name like 'CentOS%'", String.class, accountId);
        postAsAdmin("/image/edit", Map.of("id", imageId, "extOs", "CentOS", "extOsVersion", "7", "available", true, "extProperties",
                "[{'name':'loginUser','value':'root'},{'name':'imageLoginPassword','value':'template-pass-1'},{'name':'loginPort','value':22}]"));
    }

    /** A resource pool tag group with one value; {groupId, valueId}. */
    String[] newPoolTag() {
        String group = unique("tg");
        String value = unique("tv");
        // The group row has no parent and the value row points to it; each row uses one string as
        // id, key and value.
        jdbcTemplate.update("insert into resource_pool_tag (id, tag_key, tag_value, parent, _index) values (?, ?, ?, null, 0)", group, group, group);
        jdbcTemplate.update("insert into resource_pool_tag (id, tag_key, tag_value, parent, _index) values (?, ?, ?, ?, 0)", value, value, value, group);
        return new String[]{group, value};
    }

    /** A pool on Cluster-A (both its hosts, the shared datastore, the network), added by the administrator; its id. */
    String newPool(String accountId, String tagValueId, boolean capacityCheck) throws Exception {
        String configuration = "[{'name':'regionId','value':'Datacenter'},"
                + "{'name':'cluster','value':'Cluster-A','optionList':[{'name':'Cluster-A','vsphereDrs':'true'},{'name':'Cluster-B'}]},"
                + "{'name':'drsType','value':'f2c-drs-flag'},"
                + "{'name':'hosts','inputType':'multiSelect','method':'getHosts','value':['esxi-a1.local','esxi-a2.local']},"
                + "{'name':'datastoreNames','inputType':'multiSelect','method':'getDatastores','value':['ds-a-shared']},"
                + "{'name':'network','method':'getNetworks','value':['" + NETWORK + "'],'$children':{}},"
                + "{'name':'deploy_policy','value':'DISPERSION'}]";
        // tags holds the tag value id, which links the pool to the tag that the order form selects
        // by.
        JSONObject pool = new JSONObject(Map.of("name", unique("pool"), "accountId", accountId, "enableCapacityCheck", capacityCheck,
                "launchConfiguration", JSON.parseArray(configuration).toJSONString(), "tags", List.of(tagValueId)));
        // The add endpoint answers with the new pool as JSON, whose id is returned.
        return JSON.parseObject(postAsAdmin("/resource-pool/add", pool)).getString("id");
    }

    /** An IP pool of the account on the network, with that many free (unreachable) addresses; its id. */
    String newIpPool(String accountId, int size) {
        String ipPoolId = unique("ippool");
        jdbcTemplate.update("insert into vm_ip_pool (id, name, create_time) values (?, ?, ?)", ipPoolId, ipPoolId, System.currentTimeMillis());
        // The IP pool is tied to the account and, by an insert-select, to the account's synced row
        // for NETWORK; if no such row exists, no network link is inserted.
        jdbcTemplate.update("insert into ip_pool_account (id, cloud_account_id, ip_pool_id) values (?, ?, ?)", unique("ipa"), accountId, ipPoolId);
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) select ?, id, ? from cloud_network where cloud_credential_id = ? and network_id = ?",
                unique("nip"), ipPoolId, accountId, NETWORK);
        for (int i = 0; i < size; i++) {
            // The counter is static and atomic, so every address of a run, across tests and pools,
            // gets a distinct suffix.
            int n = IP_SEQUENCE.incrementAndGet();
            jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, gateway, mask, dns1, status) values (?, ?, ?, '127.18.0.1', '255.254.0.0', '127.18.0.2', 'available')",
                    // link-local on the loopback device: the kernel routes no packet there, so nothing answers a ping
                    unique("ip"), ipPoolId, "fe80::" + IP_RUN + ":" + Integer.toHexString(n) + "%1");
        }
        return ipPoolId;
    }

    /** A published standard vSphere product (CentOS 7), in the group if given; its id. */
    String newProduct(String groupId, JSONArray form) throws Exception {
        // The mutable HashMap copy lets the put below add productGroupIds.
        JSONObject product = new JSONObject(new HashMap<>(Map.of("name", unique("product"), "platform", PLATFORM, "type", "STANDARD",
                "launchConfiguration", form.toJSONString(), "extendData", "{\"vm_os\":\"CentOS\",\"vm_os_version\":\"7\"}")));
        if (groupId != null) {
            product.put("productGroupIds", List.of(groupId));
        }
        // The add call returns the new product's id, and the GET on the enable endpoint then
        // publishes it.
        String id = JSON.parseObject(postAsAdmin("/product/add", product.toJSONString())).getString("id");
        getAsAdmin("/product/enable/" + id);
        return id;
    }

    /** The filled order form: pool by tag and by the user's pick, network with IPs from the pool (DHCP if null), size, names. */
    static JSONArray form(String tagGroupId, String tagValueId, String poolId, String ipPoolId, String vmName, String hostname) {
        // Without an IP pool the network asks for DHCP; with one it asks for automatic addresses
        // from that pool.
        String ip = ipPoolId == null ? "{'name':'ip','value':'dhcp'}" : "{'name':'ip','value':'auto_from_ippool'},{'name':'ipPool','value':['" + ipPoolId + "']}";
        // The tag field's name carries the group id, and its value is the picked tag value id.
        JSONArray form = JSON.parseArray("[{'name':'resource_pool_tag_" + tagGroupId + "','resourcePoolTag':true,'valueField':'id','textField':'tagValue','value':'" + tagValueId + "'},"
                + "{'name':'userSelectResourcePoolIds','value':['" + poolId + "']},"
                + "{'name':'network','inputType':'multiSelect','value':['" + NETWORK + "'],'$children':{'" + NETWORK + "':[" + ip + "]}},"
                + "{'name':'deploy_policy','value':'DISPERSION'},{'name':'cpuCount','value':2},{'name':'memory','value':4096},{'name':'diskSize','value':40},"
                + "{'name':'changePasswordPolicy','value':'dontChange'},{'name':'loginUser','value':'root'},{'name':'imageLoginPassword','value':'template-pass-1'},"
                + "{'name':'loginPort','value':22}]");
        // Names are added as objects rather than spliced into the single-quoted text, so they are
        // taken verbatim.
        form.add(new JSONObject(Map.of("name", "vmName", "value", vmName)));
        form.add(new JSONObject(Map.of("name", "hostname", "value", hostname)));
        return form;
    }

    /** The body of order/apply: the product with the filled form. */
    static JSONObject applyRequest(String productId, JSONArray form, int count, Long startTime) {
        // Map.of rejects null values, so startTime must not be null.
        return new JSONObject(Map.of("product", Map.of("id", productId, "launchConfiguration", form.toJSONString()), "count", count,
                "tagMappings", List.of(), "customData", Map.of(), "description", "test order", "startTime", startTime));
    }

    /** Submits the order as the user; the order id. */
    String apply(MockHttpSession session, JSONObject request) throws Exception {
        // The id field of the apply response is the order id.
        return JSON.parseObject(postAs(session, "/order/apply", request)).getString("id");
    }

    String orderStatus(String orderId) {
        return jdbcTemplate.queryForObject("select status from `order` where id = ?", String.class, orderId);
    }

    String itemId(String orderId) {
        // queryForObject expects exactly one item per order; every order in these tests has a
        // single product item.
        return jdbcTemplate.queryForObject("select id from order_item where order_id = ?", String.class, orderId);
    }

    /** The administrator completes the order's approval task, with the given (possibly edited) items. */
    MvcResult approve(String orderId, JSONArray orderItems) throws Exception {
        Map<String, Object> order = jdbcTemplate.queryForMap("select id, process_id, type from `order` where id = ?", orderId);
        // The admin's task is found through the order's process_id, and the order's own type is
        // sent back with it.
        String taskId = jdbcTemplate.queryForObject("select id from flow_task where process_id = ? and assignee = 'admin'", String.class, order.get("process_id"));
        return postJson(admin(), "/order/approval", Map.of("order", Map.of("id", orderId, "processId", order.get("process_id"),
                "type", order.get("type")), "orderItems", orderItems, "taskId", taskId, "remarks", "ok"));
    }

    /** Runs the order job as its schedule does and waits until the order has left APPROVED and PROCESSING. */
    void process(String orderId) throws InterruptedException {
        // The job is called directly, then the status is polled, because the order may still be
        // APPROVED or PROCESSING when the call returns.
        resourceService.handleOrders();
        awaitLong("order " + orderId + " processed", () -> !List.of("APPROVED", "PROCESSING").contains(orderStatus(orderId)));
    }

    /**
     * Checks the condition first, then every 300 ms, and fails the test once 120 seconds have
     * passed without it holding.
     */
    static void awaitLong(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(300);
        }
    }
}
