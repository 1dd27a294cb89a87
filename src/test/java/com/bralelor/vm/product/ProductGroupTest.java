/*
 * Checks the product group endpoints: create, rename, delete, listing, setting a group's products
 * and granting a group to organizations and workspaces. Groups are made through the add endpoint
 * and products are inserted straight into the product table, all under unique names, so tests
 * never share data. Effects are read from product_group, product_permission (group to product) and
 * product_group_permission (grants), and once over a raw HTTP connection to see the error response
 * a caller gets. The static node and find helpers build and search the organization and workspace
 * tree that the grant endpoint takes and returns.
 */
package com.bralelor.vm.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Product groups: which products they hold and which organizations and workspaces they are granted to. */
class ProductGroupTest extends VmTestSupport {

    private String addGroup(String name) throws Exception {
        // Creates a group through the endpoint and returns the id from the response; the
        // permissionMode sent is BLACKLIST.
        return JSON.parseObject(postAsAdmin("/product-group/add", new JSONObject().fluentPut("name", name).fluentPut("permissionMode", "BLACKLIST"))).getString("id");
    }

    private String product() {
        // Inserted directly as an enabled standard product stamped with the current time in
        // milliseconds; only the id is returned.
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into product (id, name, type, status, create_time) values (?, ?, 'STANDARD', 'ENABLED', ?)", id, unique("p"), System.currentTimeMillis());
        return id;
    }

    private List<String> sorted(String... ids) {
        // Sorted copy, so id sets can be compared without depending on response order.
        return List.of(ids).stream().sorted().toList();
    }

    @Test
    void createEditAndDeleteGroup() throws Exception {
        String name = unique("group");
        String id = addGroup(name);
        // The stored permission_mode is WHITELIST although addGroup sends BLACKLIST.
        assertEquals(Map.of("name", name, "permission_mode", "WHITELIST"),
                jdbcTemplate.queryForMap("select name, permission_mode from product_group where id = ?", id));
        // A second group under the same name is refused, and the message includes that name.
        assertTrue(failure(() -> addGroup(name)).contains(name), "a second group of the same name");
        assertTrue(failure(() -> postAsAdmin("/product-group/add", new JSONObject())).contains("名称不能为空"));

        String renamed = unique("renamed");
        postAsAdmin("/product-group/edit", new JSONObject().fluentPut("id", id).fluentPut("name", renamed));
        assertEquals(renamed, jdbcTemplate.queryForObject("select name from product_group where id = ?", String.class, id));

        String product = product();
        // A product link and a workspace grant are created first, so the delete checks cover both
        // link tables.
        postAsAdmin("/product-group/product/update/" + id, List.of(product));
        jdbcTemplate.update("insert into product_group_permission (id, product_group_id, workspace_id, type) values (?, ?, 'default-workspace', 'WORKSPACE')",
                UUID.randomUUID().toString(), id);
        postAsAdmin("/product-group/delete", id);
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_group where id = ?", Integer.class, id));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_permission where product_group_id = ?", Integer.class, id));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_group_permission where product_group_id = ?", Integer.class, id));
        // Deleting the group removes its links but leaves the product row itself.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from product where id = ?", Integer.class, product));
    }

    /** A refusal reaches a caller on the program's port as a 500 whose error body tells the code's own reason. */
    @Test
    void refusalOnThePortTellsItsReason(@LocalServerPort int port) throws Exception {
        // The CookieManager keeps the session cookie the login sets, which authenticates the
        // second request on the same client.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The login response body is discarded; only its cookie is needed.
        client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/login?user=admin&password=admin")).header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<String> refused = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/product-group/add")).header("Accept", "application/json")
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        // The refusal reaches the caller as status 500 with the reason in the message field of the
        // JSON body.
        assertEquals(500, refused.statusCode());
        assertEquals("名称不能为空", JSON.parseObject(refused.body()).getString("message"));
    }

    @Test
    void browseGroups() throws Exception {
        String prefix = unique("browse");
        // The b group is created before the a group, so name order differs from creation order and
        // the list order below proves sorting by name.
        String second = addGroup(prefix + "-b");
        String first = addGroup(prefix + "-a");
        JSONArray all = JSON.parseArray(getAsAdmin("/product-group/list/all"));
        List<String> mine = all.stream().map(g -> ((JSONObject) g).getString("id")).filter(g -> g.equals(first) || g.equals(second)).toList();
        assertEquals(List.of(first, second), mine, "ordered by name");
        JSONObject page = JSON.parseObject(getAsAdmin("/product-group/list/1/1"));
        assertEquals(1, page.getJSONArray("listObject").size());
        // itemCount counts every group while listObject holds only the one row of a page of size
        // 1.
        assertEquals(all.size(), page.getIntValue("itemCount"));
    }

    @Test
    void setTheProductsOfAGroup() throws Exception {
        String group = addGroup(unique("products"));
        String other = addGroup(unique("other"));
        String p1 = product();
        String p2 = product();
        postAsAdmin("/product-group/product/update/" + group, List.of(p1, p2));
        // p1 sits in both groups, so listing the groups of p1 must give both.
        postAsAdmin("/product-group/product/update/" + other, List.of(p1));
        assertEquals(sorted(p1, p2), JSON.parseArray(getAsAdmin("/product-group/product/list/" + group), String.class).stream().sorted().toList());
        assertEquals(sorted(group, other), JSON.parseArray(getAsAdmin("/product-group/list/all/" + p1), String.class).stream().sorted().toList());

        // An update replaces the group's whole product set: p1 is dropped, not kept beside p2.
        postAsAdmin("/product-group/product/update/" + group, List.of(p2));
        assertEquals(List.of(p2), JSON.parseArray(getAsAdmin("/product-group/product/list/" + group), String.class));
        // An empty list clears the group, while the other group still holds p1.
        postAsAdmin("/product-group/product/update/" + group, List.of());
        assertEquals("[]", getAsAdmin("/product-group/product/list/" + group));
        assertEquals(List.of(other), JSON.parseArray(getAsAdmin("/product-group/list/all/" + p1), String.class));

        // An unknown group id is refused, and the message names it.
        assertTrue(failure(() -> postAsAdmin("/product-group/product/update/no-such-group", List.of(p1))).contains("no-such-group"));
        // a user who may not edit groups changes none
        assertTrue(failure(() -> postAs(userSession("USER", "default-workspace"), "/product-group/product/update/" + group, List.of(p1)))
                .startsWith("Not authorized"));
        // The refused user call left the group empty.
        assertEquals("[]", getAsAdmin("/product-group/product/list/" + group));
    }

    /** Grant a group to a whole organization, or to workspaces of another one, and read the marked tree back. */
    @Test
    void grantGroupToOrganizationsAndWorkspaces() throws Exception {
        String group = addGroup(unique("grant"));
        String org1 = unique("org");
        String org2 = unique("org");
        // One multi-row insert: each organization uses its id as its name.
        jdbcTemplate.update("insert into organization (id, name) values (?, ?), (?, ?)", org1, org1, org2, org2);
        String ws1 = unique("ws");
        String ws2 = unique("ws");
        String ws3 = unique("ws");
        jdbcTemplate.update("insert into workspace (id, name, organization_id) values (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                ws1, ws1, org1, ws2, ws2, org2, ws3, ws3, org2);

        // whole checks org1 together with its workspace; partly leaves org2 unchecked and checks
        // only ws2, leaving ws3 out.
        JSONObject whole = node(org1, true, node(ws1, true));
        JSONObject partly = node(org2, false, node(ws2, true));
        String renamed = unique("granted");
        // One call renames the group and replaces its grants from treeNodes.
        postAsAdmin("/product-group/workspace/tree/update/" + group, new JSONObject().fluentPut("id", group).fluentPut("name", renamed)
                .fluentPut("treeNodes", List.of(whole, partly)));

        assertEquals(renamed, jdbcTemplate.queryForObject("select name from product_group where id = ?", String.class, group));
        // A checked organization is stored as a single ORGANIZATION grant without a separate row
        // for its workspace, and the partly checked one stores only ws2 as WORKSPACE; both sides
        // are sorted.
        assertEquals(List.of(org1 + " ORGANIZATION", ws2 + " WORKSPACE").stream().sorted().toList(), jdbcTemplate.queryForList(
                "select concat(workspace_id, ' ', type) from product_group_permission where product_group_id = ? order by 1", String.class, group));

        // The tree read back marks org1 checked, and within org2 only ws2.
        JSONArray tree = JSON.parseArray(getAsAdmin("/product-group/workspace/tree/" + group));
        JSONObject org1Node = find(tree, org1);
        JSONObject org2Node = find(tree, org2);
        assertTrue(org1Node.getBooleanValue("checked"));
        assertFalse(org2Node.getBooleanValue("checked"));
        assertTrue(find(org2Node.getJSONArray("children"), ws2).getBooleanValue("checked"));
        assertFalse(find(org2Node.getJSONArray("children"), ws3).getBooleanValue("checked"));

        // a user who may not edit groups grants nothing
        assertTrue(failure(() -> postAs(userSession("USER", "default-workspace"), "/product-group/workspace/tree/update/" + group,
                new JSONObject().fluentPut("id", group).fluentPut("name", renamed).fluentPut("treeNodes", List.of()))).startsWith("Not authorized"));
        // The two grants are still there after the refused call.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from product_group_permission where product_group_id = ?", Integer.class, group));

        // granted to nobody
        postAsAdmin("/product-group/workspace/tree/update/" + group, new JSONObject().fluentPut("id", group).fluentPut("name", renamed).fluentPut("treeNodes", List.of()));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_group_permission where product_group_id = ?", Integer.class, group));
        // With no grants left, org1 reads back unchecked.
        assertFalse(find(JSON.parseArray(getAsAdmin("/product-group/workspace/tree/" + group)), org1).getBooleanValue("checked"));
    }

    private static JSONObject node(String id, boolean checked, JSONObject... children) {
        // Every node's name equals its id, and children is always present, empty when none are
        // passed.
        return new JSONObject().fluentPut("id", id).fluentPut("name", id).fluentPut("checked", checked).fluentPut("children", List.of(children));
    }

    private static JSONObject find(JSONArray nodes, String id) {
        // Throws NoSuchElementException when no node has the id, which fails the test.
        return nodes.stream().map(n -> (JSONObject) n).filter(n -> id.equals(n.getString("id"))).findFirst().orElseThrow();
    }
}
