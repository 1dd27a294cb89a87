/*
 * Publishes the platform's user_delete and workspace_delete messages through
 * redisMessagePublisher, then checks through jdbcTemplate what was removed or reassigned. Each
 * test seeds its own rows with unique ids and publishes. It then polls with await until one marker
 * row is gone, because the handling runs after publish returns; only after that do the other
 * assertions mean anything. cartItem builds a draft item that holds an allocation and an IP, and
 * assertReleased checks that all three rows are gone. Rows meant to survive are deleted by hand at
 * the end so that later tests start clean.
 */
package com.bralelor.vm.auto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The user_delete and workspace_delete messages of the platform. */
class RedisEventTest extends AutoTestSupport {

    /** A cart item (DRAFT, order id "workspace+user") with a resource allocation and an IP held for it. */
    private String cartItem(String cartId) {
        // The item, its allocation and its IP all key on this id, so assertReleased can check all
        // three rows with the one value.
        String item = unique("item");
        jdbcTemplate.update("insert into order_item (id, order_id, status, resource_type) values (?, ?, 'DRAFT', 'vm')", item, cartId);
        jdbcTemplate.update("insert into vm_resource_allocate (id, order_item_id, host, cpu, memory, disk) values (?, ?, 'esxi-a1.local', 2, 4, 40)", unique("allocation"), item);
        // The IP row is marked used and tied to the item, so the user_delete test can see it go
        // back to available.
        jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, status, resource_type, resource_id, order_item_id)"
                + " values (?, ?, '127.7.0.1', 'used', 'order', '', ?)", unique("ip"), unique("pool"), item);
        return item;
    }

    /**
     * Checks that the three rows written by cartItem are gone; the allocation and the IP are
     * looked up by order_item_id, not by their own ids.
     */
    private void assertReleased(String item) {
        assertEquals(0, count("select count(*) from order_item where id = ?", item));
        assertEquals(0, count("select count(*) from vm_resource_allocate where order_item_id = ?", item));
        assertEquals(0, count("select count(*) from vm_ip where order_item_id = ?", item));
    }

    @Test
    void deletedUsersCartIsCleared() throws Exception {
        String workspace = unique("workspace"), user = unique("user"), otherUser = unique("user");
        // A second user in the same workspace gets a cart of its own, and that cart must survive
        // the first user's deletion.
        String item = cartItem(workspace + "+" + user);
        String othersItem = cartItem(workspace + "+" + otherUser);
        // The IP id is read before publishing, because afterwards no row has this order_item_id
        // while the IP row itself should remain.
        String ip = one("select id from vm_ip where order_item_id = ?", item);

        redisMessagePublisher.publish("user_delete", user);
        // Waits on the item row only; the allocation and IP checks that follow assume they were
        // cleared by then.
        await("the cart's removal", () -> count("select count(*) from order_item where id = ?", item) == 0);

        assertReleased(item);
        // The released IP is kept but set back to available rather than deleted.
        assertEquals("available", one("select status from vm_ip where id = ?", ip));
        assertEquals(1, count("select count(*) from order_item where id = ?", othersItem));
        assertEquals(1, count("select count(*) from vm_resource_allocate where order_item_id = ?", othersItem));
        // Removes the other user's cart, which no handler touched, by building "delete from
        // <table> where <column> = ?" from each entry.
        for (String table : new String[]{"order_item where id", "vm_resource_allocate where order_item_id", "vm_ip where order_item_id"}) {
            jdbcTemplate.update("delete from " + table + " = ?", othersItem);
        }
    }

    @Test
    void deletedWorkspacesResourcesAreReleased() throws Exception {
        String workspace = newWorkspace();
        String item = cartItem(workspace + "+" + unique("user"));
        String server = unique("server"), order = unique("order"), orderItem = unique("item"), pool = unique("resource-pool"), group = unique("product-group");
        jdbcTemplate.update("insert into cloud_server (id, instance_name, instance_status, workspace_id, cpu, memory, disk) values (?, ?, 'Running', ?, 1, 1, 10)",
                server, server, workspace);
        jdbcTemplate.update("insert into `order` (id, type, status, workspace_id) values (?, 'CREATE', 'FINISHED', ?)", order, workspace);
        jdbcTemplate.update("insert into order_item (id, order_id, status) values (?, ?, 'FINISHED')", orderItem, order);
        jdbcTemplate.update("insert into resource_pool_permission (id, resource_pool_id, source_id, type) values (?, ?, ?, 'WORKSPACE')", unique("permission"), pool, workspace);
        jdbcTemplate.update("insert into product_group_permission (id, product_group_id, workspace_id, type) values (?, ?, ?, 'WORKSPACE')", unique("permission"), group, workspace);
        jdbcTemplate.update("insert into vm_configuration (`key`, workspace_id, value) values ('workspace_quota_setting', ?, '{}')", workspace);
        jdbcTemplate.update("insert into keypair (id, name, workspace_id) values (?, ?, ?)", unique("keypair"), unique("keypair"), workspace);

        redisMessagePublisher.publish("workspace_delete", workspace);
        // Waits on the keypairs only; the other workspace rows checked below are expected to be
        // gone by the same time.
        await("the workspace's keypairs' removal", () -> count("select count(*) from keypair where workspace_id = ?", workspace) == 0);

        assertReleased(item);
        // The server is not deleted but handed to the workspace "root", which is why it is removed
        // by hand afterwards.
        assertEquals("root", one("select workspace_id from cloud_server where id = ?", server));
        // The finished order and its item are deleted, not only the draft cart.
        assertEquals(0, count("select count(*) from `order` where id = ?", order));
        assertEquals(0, count("select count(*) from order_item where id = ?", orderItem));
        assertEquals(0, count("select count(*) from resource_pool_permission where source_id = ?", workspace));
        assertEquals(0, count("select count(*) from product_group_permission where workspace_id = ?", workspace));
        assertEquals(0, count("select count(*) from vm_configuration where workspace_id = ?", workspace));
        jdbcTemplate.update("delete from cloud_server where id = ?", server);
    }
}
