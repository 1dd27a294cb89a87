/*
 * Drives the server query endpoints as an admin, a workspace user and an organization
 * administrator, and checks the JSON, text or spreadsheet each one answers with. Every test makes
 * its own machines with newServer, which clones them in vCenter and syncs them into cloud_server.
 * It then decides who sees them by moving them between workspaces, or by inserting product, tag,
 * order and credential rows with jdbcTemplate. Names come from unique, so a name-prefix filter
 * matches only the servers of the running test, and responses are compared through the server ids
 * they carry.
 */
package com.bralelor.vm.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** List/search/export, status summary, details, servers of an order, remote access, plugin form options. */
class CloudServerQueryTest extends ServerTestSupport {

    @Test
    void listSearchesByNameAndTagAndKeepsUsersToTheirWorkspace() throws Exception {
        // The prefix is unique, so the instanceName filter below matches exactly these two servers
        // and nothing left by other tests.
        String prefix = unique("list");
        String inWorkspace = newServer(prefix + "-a");
        String inRoot = newServer(prefix + "-b");
        String workspace = newWorkspace();
        // One server goes into a new workspace and the other stays where the sync left it. The
        // admin sees both, while a user signed into the workspace sees only the moved one.
        moveTo(inWorkspace, workspace);

        String page = postAs(admin(), "/server/list/1/10", Map.of("instanceName", prefix));
        // Both lists are sorted because the page order of the rows is not what is under test.
        assertEquals(List.of(inRoot, inWorkspace).stream().sorted().toList(), ids(page).stream().sorted().toList());
        // The row is found by id among the page's listObject rows, since its position on the page
        // is not fixed.
        JSONObject row = JSON.parseObject(page).getJSONArray("listObject").stream().map(JSONObject.class::cast)
                .filter(r -> inWorkspace.equals(r.getString("id"))).findFirst().orElseThrow();
        // The account, workspace and organization names are joined in from other tables. The
        // workspace name is its id with "-name" appended, as newWorkspace evidently creates it.
        assertEquals("vCenter", row.getString("accountName"));
        assertEquals(workspace + "-name", row.getString("workspaceName"));
        assertEquals("Default Organization", row.getString("organizationName"));

        // by the name of the product it was ordered as
        String product = unique("product");
        // The filter value is the product id, which is also the start of the product's name. A
        // match on part of the name therefore finds it.
        jdbcTemplate.update("insert into product (id, name) values (?, ?)", product, product + " CentOS small");
        // The product is linked to the server only through vm_cloud_server; nothing on
        // cloud_server itself names the product.
        jdbcTemplate.update("insert into vm_cloud_server (cloud_server_id, product_id) values (?, ?)", inRoot, product);
        assertEquals(List.of(inRoot), ids(postAs(admin(), "/server/list/1/10", Map.of("productName", product))));

        // a user only sees the servers of the workspace signed into
        assertEquals(List.of(inWorkspace), ids(postAs(userSession("USER", workspace), "/server/list/1/10", Map.of())));

        // tag filter: the servers mapped to the tag values, none when no server carries them
        String value = unique("tv");
        // The tags filter takes tag_value ids, and the mapping ties that value to inRoot as a
        // VIRTUALMACHINE resource.
        jdbcTemplate.update("insert into tag_value (id, tag_key, tag_value) values (?, 'env', ?)", value, value);
        jdbcTemplate.update("insert into tag_mapping (id, resource_id, resource_type, tag_key, tag_value_id) values (?, ?, 'VIRTUALMACHINE', 'env', ?)",
                unique("tm"), inRoot, value);
        assertEquals(List.of(inRoot), ids(postAs(admin(), "/server/list/1/10", Map.of("tags", List.of(value)))));
        MockHttpSession admin = admin();
        // This request asks for a page size of 1 and matches no server, so the answer is an empty
        // list.
        assertEquals(List.of(), ids(postAs(admin, "/server/list/1/1", Map.of("tags", List.of(unique("none"))))));
        // ... and leaves no paging behind for the thread's next request
        String item = unique("item");
        // Two resources share one order item. If the page size of 1 from the request above carried
        // over on this thread, the lookup below would return one row instead of two.
        jdbcTemplate.update("insert into order_item_resource (order_id, order_item_id, resource_id) values ('o', ?, ?), ('o', ?, ?)", item, inRoot, item, inWorkspace);
        assertEquals(2, ids(getAs(admin, "/server/getResourcesByOrderItemId/" + item)).size());

        // an organization administrator sees the servers of the organization's workspaces
        String organization = unique("org");
        // A fresh organization and a workspace inside it. Only inRoot is moved there, so the
        // organization admin must see inRoot and not inWorkspace.
        jdbcTemplate.update("insert into organization (id, name) values (?, ?)", organization, organization);
        moveTo(inRoot, newWorkspace(organization));
        assertEquals(List.of(inRoot), ids(postAs(userSession("ORGADMIN", organization), "/server/list/1/10", Map.of())));
    }

    @Test
    void exportWritesTheFilteredServersIntoASpreadsheet() throws Exception {
        // The export uses the same instanceName filter as the list, and other's name does not
        // share the prefix.
        String prefix = unique("export");
        String server = newServer(prefix + "-a");
        String name = column(server, "instance_name");
        String other = column(newServer(unique("other")), "instance_name");
        // Each column pairs a field key with the header text written into the sheet. Keys may be
        // qualified by the cloud_server table.
        JSONObject request = JSON.parseObject("{\"params\":{\"instanceName\":\"" + prefix + "\"},\"columns\":["
                + "{\"key\":\"instance_name\",\"value\":\"名称\"},{\"key\":\"cloud_server.account_id\",\"value\":\"云账号\"},"
                + "{\"key\":\"cloud_server.zone\",\"value\":\"集群\"},{\"key\":\"cpu\",\"value\":\"CPU\"}]}");

        MvcResult result = postJson(admin(), "/server/export", request);

        // The export answers with status 201, not 200.
        assertEquals(201, result.getResponse().getStatus());
        String sheet = null;
        // The body is an xlsx workbook, which is a zip archive; only the first worksheet's XML is
        // read out of it.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(result.getResponse().getContentAsByteArray()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().equals("xl/worksheets/sheet1.xml")) {
                    sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // ">2<" matches a cell whose whole text is 2, the CPU count the clone gets, and not a 2
        // inside some other value. The sheet is passed as the failure message.
        assertTrue(sheet != null && sheet.contains("名称") && sheet.contains(name) && sheet.contains("vCenter")
                && sheet.contains("Cluster-A") && sheet.contains(">2<"), sheet);
        assertFalse(sheet.contains(other));
    }

    @Test
    void statusSummaryCountsTheWorkspaceServersByStatus() throws Exception {
        // Three servers in one workspace end up in three states: running as cloned, stopped
        // through the cloud, and marked Deleted.
        String workspace = newWorkspace();
        String running = newServer(unique("sum"));
        String stopped = newServer(unique("sum"));
        String deleted = newServer(unique("sum"));
        moveTo(running, workspace);
        moveTo(stopped, workspace);
        moveTo(deleted, workspace);
        // The power-off happens in vCenter, and the sync inside powerOffInCloud brings the stopped
        // status into cloud_server.
        powerOffInCloud(stopped);
        // Deleted is written straight into the database with no sync. The summary must leave it
        // out, so the counts have no third group.
        jdbcTemplate.update("update cloud_server set instance_status = 'Deleted' where id = ?", deleted);

        // The summary is asked for with an empty body, as a user of the workspace, so only that
        // workspace's servers are counted.
        JSONArray summary = JSON.parseArray(postAs(userSession("USER", workspace), "/server/vm/count/summary", ""));

        // Each group's name is mapped to its count. toMap would throw if a group name came back
        // twice.
        Map<String, Integer> counts = summary.stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(c -> c.getString("groupName"), c -> c.getIntValue("value")));
        // Only the running and stopped groups appear, each with one server.
        assertEquals(Map.of("运行中", 1, "已停止", 1), counts);
    }

    @Test
    void detailsShowTheServerItsCredentialsLiveDisksAndSnapshots() throws Exception {
        String server = newServer(unique("detail"));
        // The credential row is inserted directly, so the endpoint reads it from the database as
        // stored.
        jdbcTemplate.update("insert into cloud_server_credential (id, cloud_server_id, username, password, create_time) values (?, ?, 'root', 'pw-1', 1)",
                unique("cred"), server);
        JSONObject snapshot = new JSONObject();
        snapshot.put("credential", VSPHERE_CREDENTIAL);
        snapshot.put("resourceId", uuidOf(server));
        snapshot.put("name", "before-upgrade");
        // The snapshot is taken through the plugin and not through the module. It exists only in
        // the cloud, so the snapshot endpoint must read it live.
        pluginService.executePluginMethod(cloudProviderManager.getCloudProvider(PLUGIN), "createSnapshot", snapshot.toJSONString());
        MockHttpSession admin = admin();

        assertEquals(column(server, "instance_name"), JSON.parseObject(getAs(admin, "/server/" + server)).getString("instanceName"));

        JSONArray credentials = JSON.parseArray(getAs(admin, "/server/credential/" + server));
        assertEquals(1, credentials.size());
        assertEquals("root", credentials.getJSONObject(0).getString("username"));
        assertEquals("pw-1", credentials.getJSONObject(0).getString("password"));

        JSONArray disks = JSON.parseArray(getAs(admin, "/server/disk/" + server));
        assertEquals(1, disks.size());
        // The 40 comes from the template's disk, and the disk is tied to the server by its
        // instance uuid.
        assertEquals(40, disks.getJSONObject(0).getIntValue("size"));
        assertEquals(uuidOf(server), disks.getJSONObject(0).getString("instanceUuid"));

        JSONArray snapshots = JSON.parseArray(getAs(admin, "/server/snapshot/" + server));
        assertEquals(1, snapshots.size());
        assertEquals("before-upgrade", snapshots.getJSONObject(0).getString("snapshotName"));
    }

    @Test
    void orderItemServersAreTheWholeOrdersOrTheItemsOwn() throws Exception {
        String first = newServer(unique("oi"));
        String second = newServer(unique("oi"));
        String order = unique("order");
        String item = unique("item");
        String twoResourceItem = unique("item");
        String otherOrder = unique("order");
        // Four mappings: item holds first in order; a second item of the same order holds second;
        // twoResourceItem in otherOrder holds both servers.
        jdbcTemplate.update("insert into order_item_resource (order_id, order_item_id, resource_id) values (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                order, item, first, order, unique("item"), second, otherOrder, twoResourceItem, first, otherOrder, twoResourceItem, second);
        MockHttpSession admin = admin();

        // For item, which has one resource, the answer is every server of its order, so second
        // comes back as well.
        assertEquals(List.of(first, second).stream().sorted().toList(), ids(getAs(admin, "/server/order-item/" + item)).stream().sorted().toList());
        // An item mapped to two resources gives an empty body rather than a list.
        assertEquals("", getAs(admin, "/server/order-item/" + twoResourceItem));
        // This endpoint returns only the item's own resources, and an empty list for an unknown
        // item.
        assertEquals(List.of(first), ids(getAs(admin, "/server/getResourcesByOrderItemId/" + item)));
        assertEquals(List.of(), ids(getAs(admin, "/server/getResourcesByOrderItemId/" + unique("no-item"))));
    }

    @Test
    void remoteAccessGivesTheWebConsoleAndBastionUrls() throws Exception {
        String server = newServer(unique("console"));
        MockHttpSession admin = admin();

        String console = getAs(admin, "/server/remoteconsole/" + server);
        // The console URL is built from the server's instance_id and instance_name, with a session
        // ticket appended.
        assertTrue(console.startsWith("https://127.0.0.1/ui/webconsole.html?vmId=" + column(server, "instance_id") + "&vmName=" + column(server, "instance_name")), console);
        // The ticket is 36 characters of lowercase hex and dashes at the very end of the URL.
        assertTrue(console.matches(".*sessionTicket=[0-9a-f-]{36}$"), console);

        JSONObject bastion = JSON.parseObject(getAs(admin, "/server/getJmsUrlById/" + server));
        // The bastion URL comes back inside a data field and names the server id and the admin
        // user.
        assertEquals("/stub/msgbus/connect/" + server + "?user=admin", bastion.getString("data"));
    }

    @Test
    void templateOptionsRunThePluginMethodForTheServer() throws Exception {
        // The server is cloned into Cluster-B, so the datastore options are worked out from that
        // cluster.
        String server = newServer(unique("options"), "Cluster-B");

        JSONArray datastores = JSON.parseArray(postAs(admin(), "/server/get/templateOptions/getDatastores/" + server, Map.of()));
        assertEquals(List.of("ds-b1-local"), datastores.stream().map(d -> ((JSONObject) d).getString("name")).toList());

        // the request's own parameters override the server's
        JSONArray chosen = JSON.parseArray(postAs(admin(), "/server/get/templateOptions/getDatastores/" + server,
                Map.of("zone", "Cluster-A", "host", "esxi-a2.local")));
        // With zone Cluster-A and host esxi-a2.local given in the request, the answer becomes
        // ds-a-shared instead of ds-b1-local.
        assertEquals(List.of("ds-a-shared"), chosen.stream().map(d -> ((JSONObject) d).getString("name")).toList());

        // a method the plugin does not have gives nothing
        assertEquals("", postAs(admin(), "/server/get/templateOptions/noSuchMethod/" + server, Map.of()));
    }
}
