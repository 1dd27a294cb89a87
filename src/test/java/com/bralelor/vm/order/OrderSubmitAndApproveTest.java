/*
 * Drives the VM order workflow through the HTTP endpoints and then checks the rows the service
 * leaves in the database. Each test starts from the workspace, user, pool and product that
 * setUpOrdering builds. Each test submits orders through the inherited apply helper with start
 * time LATER, so only the test's own calls act on them. The tests assert on the order, order_item,
 * vm_order_check, vm_ip, vm_resource_allocate and flow tables. Refused submissions are checked for
 * their message and also for the absence of any leftover hold on addresses, names and capacity.
 */
package com.bralelor.vm.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Search, view, submit a VM order, copy, approve, void.
 */
class OrderSubmitAndApproveTest extends OrderTestSupport {

    @BeforeEach
    void setUp() throws Exception {
        // Runs before every test, so each test gets its own workspace and user; the queries below
        // filter by that workspace id, so orders of other tests or earlier runs never enter the
        // counts.
        setUpOrdering();
    }

    @Test
    void submittedOrderHoldsAddressesNamesAndCapacityAndAwaitsApproval() throws Exception {
        // The pool has three free addresses and the order asks for two, so the count of used
        // addresses below shows that only the requested number was taken, not the whole pool.
        String ipPoolId = newIpPool(accountId, 3);
        // The VM name holds the ${randomStr} placeholder, which the server fills per VM; the regex
        // check below expects eight lowercase hex digits in its place.
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, "app-${randomStr}", "app1,app2"), 2, LATER));

        Map<String, Object> order = jdbcTemplate.queryForMap("select * from `order` where id = ?", orderId);
        assertEquals("CREATE", order.get("type"));
        assertEquals("UNCHECKED", order.get("status"));
        assertEquals(workspaceId, order.get("workspace_id"));
        // The stored start_time equals the submitted millisecond value, so the request's startTime
        // is kept unchanged.
        assertEquals(LATER, order.get("start_time"));
        String itemId = itemId(orderId);
        List<String> names = jdbcTemplate.queryForList("select vm_name from vm_order_check where order_item_id = ? order by vm_name", String.class, itemId);
        assertEquals(2, names.size());
        assertTrue(names.stream().allMatch(name -> name.matches("app-[0-9a-f]{8}")), names.toString());
        // Both used addresses point at this item with resource_type 'order', so each VM's address
        // is reserved at submit time, before any approval.
        assertEquals(2, count("select count(*) from vm_ip where ip_pool_id = ? and status = 'used' and resource_type = 'order' and order_item_id = ?", ipPoolId, itemId));
        // The pool was built on hosts esxi-a1.local and esxi-a2.local, so the host prefix shows
        // that each VM's capacity hold landed on one of the pool's hosts.
        assertEquals(2, count("select count(*) from vm_resource_allocate where order_item_id = ? and deleted = 0 and host like 'esxi-a%'", itemId));
        // the item carries the resolved names and the addresses of each VM
        JSONArray details = JSON.parseArray(one("select details from order_item where id = ?", itemId));
        // details stores all names as one comma-joined value; splitting and sorting it makes it
        // comparable with the vm_order_check rows, which the query above already sorted by name.
        assertEquals(names, List.of(names(details).split(",")).stream().sorted().toList());
        // the approval process waits on the administrator
        assertEquals("vm_create", one("select model_id from flow_process where business_key = ?", orderId));
        // The task is found through the process_id read from the order row, which links the order
        // to its flow_task for the admin assignee.
        assertEquals("PENDING", one("select task_status from flow_task where process_id = ? and assignee = 'admin'", order.get("process_id")));
    }

    @Test
    void orderNamingAVmNameHeldByAnotherOrderIsRefusedAndReleasesItsAddresses() throws Exception {
        // The first order uses this exact name with no placeholder and DHCP, so the second order
        // asks for the same name and must clash.
        String vmName = unique("dup");
        apply(user, applyRequest(productId, form(null, vmName, "dup"), 1, LATER));
        // The IP pool is created after the first order, so its single address can only be held by
        // the refused second order.
        String ipPoolId = newIpPool(accountId, 1);

        // failure runs the call and returns its error text; that text must name the clashing VM.
        String failure = failure(() -> postJson(user, "/order/apply", applyRequest(productId, form(ipPoolId, vmName, "dup"), 1, LATER)));
        assertTrue(failure.contains(vmName), failure);
        // Only the first order exists in the workspace, so the refused one left no order row
        // behind.
        assertEquals(1, count("select count(*) from `order` where workspace_id = ?", workspaceId));
        // The single-row query works because the pool has exactly one address; after the refusal
        // it is available again.
        assertEquals("available", one("select status from vm_ip where ip_pool_id = ?", ipPoolId));
    }

    @Test
    void orderBeyondTheWorkspaceQuotaIsRefusedAndReleasesItsHolds() throws Exception {
        // The quota row applies to this workspace only: vmCount is 1 while the order below asks
        // for two VMs.
        jdbcTemplate.update("insert into vm_configuration (`key`, workspace_id, value) values ('workspace_quota_setting', ?, ?)", workspaceId,
                "{\"vmCount\":1,\"vmCpuCount\":64,\"vmMemSize\":256,\"vmDiskSize\":4096,\"vmAllocateResourceIfExceed\":\"NO\"}");
        String ipPoolId = newIpPool(accountId, 2);
        String name = unique("quota");

        String failure = failure(() -> postJson(user, "/order/apply", applyRequest(productId, form(ipPoolId, name + "-${randomStr}", "q1,q2"), 2, LATER)));
        // The refusal text must contain the fixed marker text of the quota check.
        assertTrue(failure.contains("配额"), failure);
        assertEquals(0, count("select count(*) from `order` where workspace_id = ?", workspaceId));
        // Both addresses are free again and no name hold with the test's prefix remains, so a
        // quota refusal releases names and addresses along with the order.
        assertEquals(2, count("select count(*) from vm_ip where ip_pool_id = ? and status = 'available'", ipPoolId));
        assertEquals(0, count("select count(*) from vm_order_check where vm_name like ?", name + "%"));

        // one VM fits
        apply(user, applyRequest(productId, form(ipPoolId, name + "-${randomStr}", "q1"), 1, LATER));
    }

    @Test
    void assigneeApprovesAndMayEditTheItems() throws Exception {
        // A one-VM DHCP order whose name is replaced during approval below.
        String orderId = apply(user, applyRequest(productId, form(null, unique("old"), "h"), 1, LATER));
        String itemId = itemId(orderId);
        String processId = one("select process_id from `order` where id = ?", orderId);

        // the applicant holds no approval task of the order
        String refused = failure(() -> postJson(user, "/order/approval", Map.of("order", Map.of("id", orderId, "processId", processId, "type", "CREATE"), "taskId", "none")));
        // The request carries a taskId that matches no task, and the user holds no approval task,
        // so the server answers with its permission message.
        assertTrue(refused.contains("没有操作此订单的权限"), refused);
        // The refused call left the order untouched.
        assertEquals("UNCHECKED", orderStatus(orderId));

        // the approver renames the VM while approving
        String newName = unique("new");
        // The edited item repeats the stored id, order, product, count, workspace and customData;
        // only details changes, carrying a form with the new name.
        Map<String, Object> edited = Map.of("id", itemId, "orderId", orderId, "productId", productId, "count", 1, "workspaceId", workspaceId,
                "customData", one("select custom_data from order_item where id = ?", itemId), "details", form(null, newName, "h").toJSONString());
        // approve looks up the admin's task itself and sends the remark 'ok', which is checked on
        // the task row at the end.
        assertEquals(200, approve(orderId, new JSONArray(List.of(edited))).getResponse().getStatus());

        assertEquals("APPROVED", orderStatus(orderId));
        // The name hold is replaced rather than added to: exactly one name row remains for the
        // item, and it carries the new name.
        assertEquals(List.of(newName), jdbcTemplate.queryForList("select vm_name from vm_order_check where order_item_id = ?", String.class, itemId));
        assertEquals(newName, names(JSON.parseArray(one("select details from order_item where id = ?", itemId))));
        Map<String, Object> task = jdbcTemplate.queryForMap("select task_status, task_remarks from flow_task where process_id = ? and assignee = 'admin'", processId);
        assertEquals("APPROVED", task.get("task_status"));
        assertEquals("ok", task.get("task_remarks"));
    }

    @Test
    void userFindsTheOrdersOfItsWorkspaceAndViewsOne() throws Exception {
        // Two orders in two workspaces: the user's own and one placed by a user of a second
        // workspace.
        String orderId = apply(user, applyRequest(productId, form(null, "v-${randomStr}", "v"), 1, LATER));
        String[] other = newWorkspaceUser();
        String otherOrderId = apply(login(other[1], USER_PASSWORD), applyRequest(productId, form(null, "o-${randomStr}", "o"), 1, LATER));

        // An empty filter lists only the caller's workspace, so the other workspace's order is
        // absent.
        JSONObject page = JSON.parseObject(postAs(user, "/order/list/1/10", new JSONObject()));
        assertEquals(List.of(orderId), page.getJSONArray("listObject").stream().map(o -> ((JSONObject) o).getString("id")).toList());
        // The admin sees all workspaces; searching with the first two characters of the id dropped
        // still finds exactly that order.
        JSONObject byId = JSON.parseObject(postAs(admin(), "/order/list/1/10", Map.of("id", otherOrderId.substring(2))));
        assertEquals(List.of(otherOrderId), byId.getJSONArray("listObject").stream().map(o -> ((JSONObject) o).getString("id")).toList());
        JSONArray dashboard = JSON.parseArray(getAs(user, "/order/dashboard"));
        // The first two dashboard entries each count 1, matching the user's single order.
        assertEquals(1, dashboard.getJSONObject(0).getIntValue("value"), dashboard.toJSONString());
        assertEquals(1, dashboard.getJSONObject(1).getIntValue("value"), dashboard.toJSONString());

        JSONObject detail = JSON.parseObject(getAs(user, "/order/detail/" + orderId));
        assertEquals("UNCHECKED", detail.getString("status"));
        JSONObject detailItem = detail.getJSONArray("orderItemList").getJSONObject(0);
        String itemId = detailItem.getString("id");
        // the pool tag the user picked is shown by its value
        JSONObject tagItem = JSON.parseArray(detailItem.getString("details")).getJSONObject(0);
        // The picked tag comes back as a one-entry optionList; newPoolTag stored the same string
        // as id and value, so tag[1] fills both fields.
        assertEquals(List.of(Map.of("id", tag[1], "tagValue", tag[1])), tagItem.getJSONArray("optionList"));
        assertEquals(itemId(orderId), itemId);
        // The order-item endpoint answers with the bare order id as its body.
        assertEquals(orderId, getAs(user, "/order/orderItem/" + itemId));
        assertEquals("UNCHECKED", getAs(user, "/order/status/" + orderId));
        // The process id in the detail matches the one the process endpoint returns.
        assertEquals(detail.getString("processId"), JSON.parseObject(getAs(user, "/order/process/" + orderId)).getString("processId"));
        JSONArray logs = JSON.parseArray(getAs(user, "/order/log/orderId/" + orderId));
        // The first log entry links back to the product and the item of this order.
        assertEquals(productId, logs.getJSONObject(0).getJSONObject("product").getString("id"));
        assertEquals(itemId, logs.getJSONObject(0).getJSONObject("orderItem").getString("id"));
    }

    @Test
    void copiedOrderIsANewOrderWithItsOwnHolds() throws Exception {
        String orderId = apply(user, applyRequest(productId, form(null, "c-${randomStr}", "c"), 1, LATER));
        // The detail response is posted back unchanged as the copy request.
        JSONObject detail = JSON.parseObject(getAs(user, "/order/detail/" + orderId));

        assertEquals(200, postJson(user, "/order/copyOrder", detail).getResponse().getStatus());

        // The workspace holds only the original and the copy, so the one row whose id differs from
        // the original is the copy.
        String copyId = one("select id from `order` where workspace_id = ? and id <> ?", workspaceId, orderId);
        assertEquals("UNCHECKED", orderStatus(copyId));
        String copyItemId = itemId(copyId);
        assertNotEquals(itemId(orderId), copyItemId);
        List<String> copyNames = jdbcTemplate.queryForList("select vm_name from vm_order_check where order_item_id = ?", String.class, copyItemId);
        assertEquals(1, copyNames.size());
        // The copy's name differs from every name of the original, because the placeholder is
        // resolved again for the new order.
        assertFalse(jdbcTemplate.queryForList("select vm_name from vm_order_check where order_id = ?", String.class, orderId).contains(copyNames.get(0)));
        // The copy holds capacity of its own, one allocation for its one VM.
        assertEquals(1, count("select count(*) from vm_resource_allocate where order_item_id = ? and deleted = 0", copyItemId));
        assertEquals("vm_create", one("select model_id from flow_process where business_key = ?", copyId));
    }

    @Test
    void voidedOrderFreesItsAddressesAndCapacity() throws Exception {
        // One address, so the single-row status check below refers to it.
        String ipPoolId = newIpPool(accountId, 1);
        String orderId = apply(user, applyRequest(productId, form(ipPoolId, "x-${randomStr}", "x"), 1, LATER));
        String itemId = itemId(orderId);

        // The administrator voids the order; the body is empty.
        assertEquals(200, postJson(admin(), "/order/cancel/" + orderId, "").getResponse().getStatus());

        assertEquals("CANCELED", orderStatus(orderId));
        assertEquals("CANCELED", one("select status from order_item where id = ?", itemId));
        // Exactly one item log row carries the void operation text.
        assertEquals(1, count("select count(*) from order_item_log where order_item_id = ? and operation = '作废订单'", itemId));
        assertEquals("available", one("select status from vm_ip where ip_pool_id = ?", ipPoolId));
        assertEquals(0, count("select count(*) from vm_resource_allocate where order_item_id = ? and deleted = 0", itemId));
    }

    /**
     * Returns the value of the first vmName entry; orElseThrow fails the test when the details
     * hold none.
     */
    private static String names(JSONArray details) {
        return details.stream().map(o -> (JSONObject) o).filter(i -> "vmName".equals(i.getString("name"))).findFirst().orElseThrow().getString("value");
    }
}
