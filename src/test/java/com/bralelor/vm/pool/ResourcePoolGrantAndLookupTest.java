/*
 * Exercises the resource-pool grant and lookup endpoints end to end and checks both the HTTP
 * answers and the rows they leave in resource_pool_permission. Each test builds its pools with
 * addPool, and grant or mapTags from PoolTestSupport, before it sends its request as admin or as a
 * user in a new workspace. Ids carry the run suffix so the assertions can pick this test's rows
 * out of shared tables. The tests cover a pool's workspace tree, the allocation tree and its
 * replacement of grants, and the order form's lookups: candidate pools by tag, shared networks, IP
 * pools and free IPs, and merged instance-type options.
 */
package com.bralelor.vm.pool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.model.TreeNode;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Grants of pools to organizations and workspaces; the order form's lookups. */
class ResourcePoolGrantAndLookupTest extends PoolTestSupport {

    /**
     * Renders each grant of the pool as "sourceId:TYPE", e.g. "org-x:ORGANIZATION", so a test can
     * compare a pool's whole grant set with one list equality; callers only compare lists of at
     * most one entry, so row order never matters.
     */
    private List<String> grants(String poolId) {
        return jdbcTemplate.queryForList("select concat(source_id, ':', type) from resource_pool_permission where resource_pool_id = ?", String.class, poolId);
    }

    /**
     * Reads the pool's workspace tree as admin and keeps the default-organization node;
     * orElseThrow fails the test if the tree lacks it.
     */
    private TreeNode defaultOrganization(String poolId) throws Exception {
        return JSON.parseArray(getAsAdmin("/resource-pool/workspace/tree/" + poolId), TreeNode.class).stream()
                .filter(n -> n.getId().equals("default-organization")).findFirst().orElseThrow();
    }

    @Test
    void workspaceTreeOfAPoolChecksItsGrants() throws Exception {
        // Both pools get the same network; only their grants differ, one at organization level and
        // one to a single workspace.
        String org = addPool("tree-org-" + run, "network-41");
        String ws = addPool("tree-ws-" + run, "network-41");
        grant(org, "default-organization", "ORGANIZATION");
        grant(ws, "default-workspace", "WORKSPACE");

        // An organization grant checks the organization node and every workspace under it.
        TreeNode checkedOrg = defaultOrganization(org);
        assertTrue(checkedOrg.isChecked());
        assertTrue(checkedOrg.getChildren().stream().allMatch(TreeNode::isChecked));
        // A workspace grant checks only that workspace and leaves its organization unchecked.
        TreeNode checkedWorkspace = defaultOrganization(ws);
        assertFalse(checkedWorkspace.isChecked());
        assertTrue(checkedWorkspace.getChildren().stream().filter(w -> w.getId().equals("default-workspace")).findFirst().orElseThrow().isChecked());
    }

    @Test
    void allocationTreeListsThePoolsOfEachOrganizationAndWorkspace() throws Exception {
        // A fresh organization with one workspace gives tree nodes whose pool lists only this test
        // shapes.
        jdbcTemplate.update("insert into organization (id, name) values (?, ?)", "org-" + run, "org-" + run);
        jdbcTemplate.update("insert into workspace (id, name, organization_id) values (?, ?, ?)", "ws-" + run, "ws-" + run, "org-" + run);
        // open gets no grant, toWorkspace is granted to the new workspace, and toOrg to the new
        // organization.
        String open = addPool("open-" + run, "network-41");
        String toWorkspace = addPool("to-ws-" + run, "network-41");
        String toOrg = addPool("to-org-" + run, "network-41");
        grant(toWorkspace, "ws-" + run, "WORKSPACE");
        grant(toOrg, "org-" + run, "ORGANIZATION");

        JSONObject result = JSON.parseObject(postAsAdmin("/resource-pool/workspace/tree", "{}"));
        // Collectors.toMap throws on a repeated key, so this also asserts that each node id
        // appears once in the flat tree array.
        Map<String, JSONObject> nodes = result.getJSONArray("tree").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(n -> n.getString("id"), n -> n));
        JSONObject orgNode = nodes.get("org-" + run);
        // Level 1 marks organization nodes and level 2 workspace nodes.
        assertEquals(1, orgNode.getIntValue("level"));
        // The organization lists the ungranted pool and its own grant, but not a pool granted to
        // one of its workspaces.
        assertTrue(orgNode.getJSONArray("resourcePoolIds").containsAll(List.of(open, toOrg)));
        assertFalse(orgNode.getJSONArray("resourcePoolIds").contains(toWorkspace));
        assertEquals(2, nodes.get("ws-" + run).getIntValue("level"));
        // The workspace lists exactly its own grant, so the open pool is listed at organization
        // level only.
        assertEquals(List.of(toWorkspace), nodes.get("ws-" + run).getJSONArray("resourcePoolIds"));
        // allResourcePoolIds holds the ungranted pool and leaves out the pool granted to an
        // organization.
        assertTrue(result.getJSONArray("allResourcePoolIds").contains(open));
        assertFalse(result.getJSONArray("allResourcePoolIds").contains(toOrg));
    }

    @Test
    void allocationReplacesTheGrantsOfTheGivenOrganizationsAndWorkspaces() throws Exception {
        // The organization and workspace ids used here are never inserted, so grants may name ids
        // that have no rows.
        String first = addPool("alloc-1-" + run, "network-41");
        String second = addPool("alloc-2-" + run, "network-41");
        String opened = addPool("alloc-3-" + run, "network-41");
        // The starting grants are the reverse of what the body asks for, and opened is granted to
        // a workspace the body never mentions.
        grant(second, "org-" + run, "ORGANIZATION");
        grant(first, "ws-" + run, "WORKSPACE");
        grant(opened, "other-ws-" + run, "WORKSPACE");

        // The body has three parts: the organization nodes, the workspace nodes, and a list of
        // pool ids. Afterwards first is granted only to the organization (its workspace grant is
        // gone), second only to the workspace, and opened, which is listed in the third part, has
        // no grant left, including the one to a workspace the body never named.
        JSONArray body = JSON.parseArray("[[{\"id\":\"org-" + run + "\",\"level\":1,\"resourcePoolIds\":[\"" + first + "\"]}],"
                + "[{\"id\":\"ws-" + run + "\",\"level\":2,\"resourcePoolIds\":[\"" + second + "\"]}],[\"" + opened + "\"]]");
        postAsAdmin("/resource-pool/allocate", body);
        assertEquals(List.of("org-" + run + ":ORGANIZATION"), grants(first));
        assertEquals(List.of("ws-" + run + ":WORKSPACE"), grants(second));
        assertEquals(List.of(), grants(opened));
    }

    /**
     * Collects the "id" of every object in a JSON array into a set, so the assertions ignore the
     * order of the answer.
     */
    private Set<String> idSet(String json) {
        return JSON.parseArray(json).stream().map(p -> ((JSONObject) p).getString("id")).collect(Collectors.toSet());
    }

    @Test
    void candidatePoolsCarryAllTagsOfTheFormAndAreOpenToTheWorkspace() throws Exception {
        String product = "prd-" + run;
        // A published product on the VSPHERE platform for the candidate lookup to refer to.
        jdbcTemplate.update("insert into product (id, name, platform, status) values (?, ?, ?, 'PUBLISHED')", product, product, VSPHERE);
        String open = addPool("cand-open-" + run, "network-41");
        String elsewhere = addPool("cand-ws-" + run, "network-41");
        String ofOrg = addPool("cand-org-" + run, "network-41");
        String oneTag = addPool("cand-one-" + run, "network-41");
        // Three pools carry both form tags, while oneTag carries only the first, so it never
        // qualifies: a candidate must carry every tag the form names.
        for (String pool : List.of(open, elsewhere, ofOrg)) {
            mapTags(pool, "ta-" + run, "tb-" + run);
        }
        mapTags(oneTag, "ta-" + run);
        grant(ofOrg, "default-organization", "ORGANIZATION");
        // elsewhere is granted to the new user's workspace only after the session exists.
        MockHttpSession user = userInNewWorkspace("cand-ws-" + run, "cand-org-" + run);
        grant(elsewhere, "cand-ws-" + run, "WORKSPACE");

        String form = "[{\"name\":\"g1\",\"resourcePoolTag\":true,\"value\":\"ta-" + run + "\"},{\"name\":\"g2\",\"resourcePoolTag\":true,\"value\":\"tb-" + run + "\"}]";
        Map<String, String> request = Map.of("launchConfiguration", form, "productId", product, "workspaceId", "default-workspace");
        // The admin asks for default-workspace and gets open (no grant) and ofOrg (granted to
        // default-organization). elsewhere belongs to another workspace, and oneTag lacks a tag.
        assertEquals(Set.of(open, ofOrg), idSet(postAsAdmin("/resource-pool/launch/configuration/list", request)));
        // With "CURRENT" the session's workspace is used, so the user gets open and elsewhere, and
        // ofOrg drops out.
        assertEquals(Set.of(open, elsewhere), idSet(postAs(user, "/resource-pool/launch/configuration/list",
                Map.of("launchConfiguration", form, "productId", product, "workspaceId", "CURRENT"))));
        // A tag item without a value fails with the first message. An unknown workspace id fails
        // with a message that names the id.
        assertEquals("未找到资源池标签", failure(() -> postAsAdmin("/resource-pool/launch/configuration/list",
                Map.of("launchConfiguration", "[{\"name\":\"g1\",\"resourcePoolTag\":true}]", "productId", product, "workspaceId", "default-workspace"))));
        assertEquals("未找到工作空间:nowhere", failure(() -> postAsAdmin("/resource-pool/launch/configuration/list",
                Map.of("launchConfiguration", form, "productId", product, "workspaceId", "nowhere"))));
    }

    @Test
    void networksOfferedAreThoseAllSelectedPoolsShare() throws Exception {
        // both offers two networks and one offers only network-41. Because one is granted to
        // another workspace, the admin's default-workspace request ignores it.
        String both = addPool("nets-both-" + run, "network-41", "dvportgroup-42");
        String one = addPool("nets-one-" + run, "network-41");
        grant(one, "other-ws-" + run, "WORKSPACE");
        String url = "/resource-pool/launch/configuration/getNetworksFromResourcePool";
        String selected = "{\"name\":\"selectResourcePoolIds\",\"resourcePools\":[{\"id\":\"" + both + "\"},{\"id\":\"" + one + "\"}]}";
        // the second pool is not open to the workspace, so only the first one counts
        assertEquals(Set.of("network-41", "dvportgroup-42"), idSet(postAsAdmin(url,
                Map.of("launchConfiguration", "[" + selected + "]", "productId", "p", "workspaceId", "default-workspace"))));

        // networkKey gives the cloud_network row key for the network id. The alias set here is
        // cleared in the finally block so that later tests see the row unchanged.
        String key = networkKey("network-41");
        jdbcTemplate.update("update cloud_network set other_name = ? where id = ?", "alias-" + run, key);
        try {
            // Pools listed under a selectResourcePools item count even though one is not open to
            // the workspace. The offer therefore narrows to what both pools share: {network-41,
            // dvportgroup-42} ∩ {network-41} = {network-41}, and it is named by other_name.
            String appended = "{\"name\":\"selectResourcePools\",\"resourcePools\":[{\"id\":\"" + one + "\"}]}";
            JSONArray networks = JSON.parseArray(postAsAdmin(url, Map.of("launchConfiguration", "[" + selected + "," + appended + "]",
                    "productId", "p", "workspaceId", "default-workspace")));
            assertEquals(1, networks.size());
            assertEquals("network-41", networks.getJSONObject(0).getString("id"));
            assertEquals("alias-" + run, networks.getJSONObject(0).getString("name"));
        } finally {
            jdbcTemplate.update("update cloud_network set other_name = null where id = ?", key);
        }
    }

    /**
     * Keeps the "ip" field in answer order, as a list, because the tests check the sort.
     */
    private List<String> ips(String json) {
        return JSON.parseArray(json).stream().map(ip -> ((JSONObject) ip).getString("ip")).collect(Collectors.toList());
    }

    @Test
    void ipPoolsAndFreeIpsOfTheChosenNetwork() throws Exception {
        // IP pools that other tests bound to the stand-in's network would be offered too
        jdbcTemplate.update("delete from network_ip_pool where cloud_network_id = ?", networkKey("network-41"));
        String pool = addPool("ip-" + run, "network-41");
        String ipPool = "ipp-" + run;
        // The IP pool is bound to network-41's cloud_network row through network_ip_pool, whose
        // row reuses the IP pool's id.
        jdbcTemplate.update("insert into vm_ip_pool (id, name, create_time) values (?, ?, 0)", ipPool, ipPool);
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) values (?, ?, ?)", ipPool, networkKey("network-41"), ipPool);
        // There are three free addresses, one used by this test's order item and one used by
        // another item. They are inserted out of order so that the answer's sort is visible.
        String[][] addresses = {{"127.9.0.10", "available", null}, {"127.9.0.9", "available", null}, {"127.9.0.100", "available", null},
                {"127.9.0.11", "used", "item-" + run}, {"127.9.0.12", "used", "other-item"}};
        for (String[] ip : addresses) {
            // Each row id is the address plus run, which keeps it unique across runs.
            jdbcTemplate.update("insert into vm_ip (id, ip_pool_id, ip, status, order_item_id) values (?, ?, ?, ?, ?)",
                    ip[0] + run, ipPool, ip[0], ip[1], ip[2]);
        }
        try {
            // The form selects the pool, picks network-41 with an ipPool item nested under
            // $children keyed by that network, and also has a top-level ipPool item.
            String form = "[{\"name\":\"userSelectResourcePoolIds\",\"value\":[\"" + pool + "\"]},"
                    + "{\"name\":\"network\",\"value\":[\"network-41\"],\"$children\":{\"network-41\":[{\"name\":\"ipPool\",\"value\":[\"" + ipPool + "\"]}]}},"
                    + "{\"name\":\"ipPool\",\"value\":[\"" + ipPool + "\"]}]";
            Map<String, String> request = Map.of("launchConfiguration", form, "productId", "p", "workspaceId", "default-workspace", "orderItemId", "item-" + run);
            String base = "/resource-pool/launch/configuration/";
            // With the network in the path the bound IP pool is offered; without it the answer is
            // an empty array.
            assertEquals(Set.of(ipPool), idSet(postAsAdmin(base + "getIpPool/network-41", request)));
            assertEquals("[]", postAsAdmin(base + "getIpPool", request));
            // Free addresses plus the one held by the request's orderItemId come back in numeric
            // order, .9 < .10 < .11 < .100, which a text sort would give as .10, .100, .11, .9.
            // The address used by other-item is never offered.
            assertEquals(List.of("127.9.0.9", "127.9.0.10", "127.9.0.11", "127.9.0.100"), ips(postAsAdmin(base + "getIps/network-41", request)));
            // This call has no network in the path and no orderItemId, and it returns only the
            // three free addresses.
            assertEquals(List.of("127.9.0.9", "127.9.0.10", "127.9.0.100"), ips(postAsAdmin(base + "getIps",
                    Map.of("launchConfiguration", form, "productId", "p", "workspaceId", "default-workspace"))));
        } finally {
            // Dependent rows go first: addresses, then the network binding, then the IP pool
            // itself.
            jdbcTemplate.update("delete from vm_ip where ip_pool_id = ?", ipPool);
            jdbcTemplate.update("delete from network_ip_pool where id = ?", ipPool);
            jdbcTemplate.update("delete from vm_ip_pool where id = ?", ipPool);
        }
    }

    @Test
    void instanceTypeOptionsMergeWhatThePlatformsPoolsSelected() throws Exception {
        // Each of the two pools selects two of the same three types, and medium is selected by
        // both.
        String small = "s-" + run, medium = "m-" + run, large = "l-" + run;
        for (List<String> selected : List.of(List.of(small, medium), List.of(large, medium))) {
            JSONArray config = config(List.of("esxi-a1.local"), "network-41");
            // The instanceTypeSetting item points at source instanceType; the instanceType item's
            // optionList holds all three ids and its value holds the pool's selection.
            config.add(JSON.parseObject("{\"name\":\"instanceTypeSetting\",\"instanceTypeSetting\":\"true\",\"source\":\"instanceType\"}"));
            JSONObject types = new JSONObject();
            types.put("name", "instanceType");
            types.put("valueField", "id");
            types.put("optionList", List.of(Map.of("id", small), Map.of("id", medium), Map.of("id", large)));
            types.put("value", selected);
            config.add(types);
            addPool(pool("types-" + selected.get(0), syncedAccountId(), config));
        }
        // Only ids ending in run are kept, so types from other tests' pools are ignored. Three
        // entries means medium is merged once even though both pools select it.
        List<String> merged = JSON.parseArray(postAsAdmin("/resource-pool/launch/configuration/instance-type-options",
                Map.of("platform", VSPHERE))).stream().map(o -> ((JSONObject) o).getString("id")).filter(id -> id.endsWith(run))
                .collect(Collectors.toList());
        assertEquals(3, merged.size());
        assertEquals(Set.of(small, medium, large), Set.copyOf(merged));
    }
}
