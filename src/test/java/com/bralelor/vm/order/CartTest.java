/*
 * Exercises the shopping cart through its HTTP endpoints, then checks the side effects in three
 * tables: held addresses in vm_ip, capacity reservations in vm_resource_allocate, and reserved VM
 * names in vm_order_check. setUp must call setUpOrdering first, because that supplies user,
 * workspaceId, userId, productId and accountId for every request. addToCart posts a launch form
 * with a count and returns the items it created. names and heldIps then read back the name and
 * address holds of one item, which clearing, submitting or voiding either releases or spends.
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
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The shopping cart, submitting it as one order (and that order run to the end); the VM names that clearing an item
 * and voiding an order release.
 */
class CartTest extends OrderTestSupport {

    /**
     * A user has one cart per workspace. Its id is the workspace id and the user id joined by a
     * plus sign, and every draft item carries this id as its orderId.
     */
    private String cartId;

    @BeforeEach
    void setUp() throws Exception {
        setUpOrdering();
        cartId = workspaceId + "+" + userId;
    }

    @Test
    void cartTakesOneItemPerVmAndItsItemsCanBeEditedAndRemoved() throws Exception {
        // A pool of two addresses, one for each VM in the cart.
        String ipPoolId = newIpPool(accountId, 2);
        String a = unique("cart-a");
        String b = unique("cart-b");
        // Two comma-separated names and hostnames with a count of 2 give two items of one VM each.
        // A form for n VMs becomes n cart items.
        JSONArray added = addToCart(form(ipPoolId, a + "," + b, "ha,hb"), 2);

        assertEquals(2, added.size());
        JSONArray cart = JSON.parseArray(getAs(user, "/order/cart"));
        // The cart lists its items in the order they were added.
        assertEquals(List.of(added.getJSONObject(0).getString("id"), added.getJSONObject(1).getString("id")),
                cart.stream().map(o -> ((JSONObject) o).getString("id")).toList());
        JSONObject first = cart.getJSONObject(0);
        JSONObject second = cart.getJSONObject(1);
        assertEquals(cartId, first.getString("orderId"));
        assertEquals("DRAFT", first.getString("status"));
        assertEquals(1, first.getIntValue("count"));
        assertEquals(List.of(a), names(first.getString("id")));
        assertEquals(List.of(b), names(second.getString("id")));
        // Each draft item already holds one address from the pool before anything is submitted.
        assertEquals(1, heldIps(first.getString("id")));
        assertEquals(1, heldIps(second.getString("id")));

        // the first item gets another VM name
        String renamed = unique("cart-c");
        // details carries the whole launch form as a JSON string. Replacing it with a one-name
        // form re-saves the item and swaps its reserved name, while it still holds exactly one
        // address.
        first.put("details", form(ipPoolId, renamed, "ha").toJSONString());
        assertEquals(200, postJson(user, "/order/resave/orderItem", first).getResponse().getStatus());
        assertEquals(List.of(renamed), names(first.getString("id")));
        assertEquals(1, heldIps(first.getString("id")));

        // the second item leaves the cart, with its address and capacity
        assertEquals(200, postJson(user, "/order/clear/cart", List.of(second.getString("id"))).getResponse().getStatus());
        assertEquals(List.of(first.getString("id")), JSON.parseArray(getAs(user, "/order/cart")).stream().map(o -> ((JSONObject) o).getString("id")).toList());
        assertEquals(0, heldIps(second.getString("id")));
        // One address of the two is available again, and the first item keeps the other.
        assertEquals(1, count("select count(*) from vm_ip where ip_pool_id = ? and status = 'available'", ipPoolId));
        assertEquals(0, count("select count(*) from vm_resource_allocate where order_item_id = ? and deleted = 0", second.getString("id")));
    }

    @Test
    void submittedCartBecomesOneOrderThatIsRunToTheEnd() throws Exception {
        String ipPoolId = newIpPool(accountId, 2);
        String a = unique("sub-a");
        String b = unique("sub-b");
        JSONArray added = addToCart(form(ipPoolId, a + "," + b, "sa,sb"), 2);
        // Each entry still names the cart as its orderId. Submitting moves the items to a new
        // order.
        List<Map<String, String>> items = added.stream().map(item -> Map.of("id", ((JSONObject) item).getString("id"), "orderId", cartId, "description", "cart order")).toList();
        assertEquals(200, postJson(user, "/order/submit/cart", Map.of("orderItemDTOS", items, "startTime", 0)).getResponse().getStatus());

        assertEquals(0, JSON.parseArray(getAs(user, "/order/cart")).size());
        String orderId = one("select order_id from order_item where id = ?", added.getJSONObject(0).getString("id"));
        // The submitted items now belong to a freshly created order, not to the cart id.
        assertNotEquals(cartId, orderId);
        Map<String, Object> order = jdbcTemplate.queryForMap("select * from `order` where id = ?", orderId);
        assertEquals("CREATE", order.get("type"));
        assertEquals("UNCHECKED", order.get("status"));
        // The order and both items start UNCHECKED, and the two reservations and two name checks
        // move with them. The order gets the vm_create approval flow, keyed by its id.
        assertEquals(List.of("UNCHECKED", "UNCHECKED"), jdbcTemplate.queryForList("select status from order_item where order_id = ?", String.class, orderId));
        assertEquals(2, count("select count(*) from vm_resource_allocate where order_id = ? and deleted = 0", orderId));
        assertEquals(2, count("select count(*) from vm_order_check where order_id = ?", orderId));
        assertEquals("vm_create", one("select model_id from flow_process where business_key = ?", orderId));

        // Approving with an empty array and then processing drives the order to FINISHED. Sorted
        // by instance_name, the servers are named a then b, and both addresses end up used by VMs.
        approve(orderId, new JSONArray());
        process(orderId);

        assertEquals("FINISHED", orderStatus(orderId));
        assertEquals(List.of(a, b), jdbcTemplate.queryForList("select s.instance_name from cloud_server s join order_item_resource r on r.resource_id = s.id"
                + " where r.order_id = ? order by s.instance_name", String.class, orderId));
        assertEquals(2, count("select count(*) from vm_ip where ip_pool_id = ? and status = 'used' and resource_type = 'vm'", ipPoolId));
    }

    @Test
    void namesOfAClearedItemAndOfAVoidedOrderCanBeOrderedAgain() throws Exception {
        String a = unique("rel-a");
        String b = unique("rel-b");
        // Passing null as the pool builds a form without an IP pool, so this test involves only
        // name reservations.
        JSONArray added = addToCart(form(null, a + "," + b, "ra,rb"), 2);
        assertEquals(200, postJson(user, "/order/clear/cart", List.of(added.getJSONObject(1).getString("id"))).getResponse().getStatus());
        // Adding the cleared item's name b again yields one item, which shows that clearing
        // released the name.
        assertEquals(1, addToCart(form(null, b, "rb"), 1).size());

        String c = unique("rel-c");
        String orderId = apply(user, applyRequest(productId, form(null, c, "rc"), 1, LATER));
        assertEquals(200, postJson(admin(), "/order/cancel/" + orderId, "").getResponse().getStatus());
        // Applying again with the same name c returns a new order id instead of failing, so
        // cancelling the first order released c.
        assertNotEquals(orderId, apply(user, applyRequest(productId, form(null, c, "rc"), 1, LATER)));
    }

    /**
     * The launch form goes as a JSON string inside product, with customData as an empty JSON
     * object. The response array holds one JSON object for each item created.
     */
    private JSONArray addToCart(JSONArray form, int count) throws Exception {
        return JSON.parseArray(postAs(user, "/order/add-to-cart", Map.of("product", Map.of("id", productId, "launchConfiguration", form.toJSONString()),
                "count", count, "customData", "{}")));
    }

    /**
     * Returns the VM names that one item has reserved. A cleared item has none.
     */
    private List<String> names(String itemId) {
        return jdbcTemplate.queryForList("select vm_name from vm_order_check where order_item_id = ?", String.class, itemId);
    }

    /**
     * Counts only addresses in use by the item. A cleared item drops to 0 as its addresses return
     * to available.
     */
    private long heldIps(String itemId) {
        return count("select count(*) from vm_ip where order_item_id = ? and status = 'used'", itemId);
    }
}
