/*
 * Exercises the resource pool endpoints as the admin user and checks their effects directly in the
 * database through jdbcTemplate. Each test builds a body with the inherited pool and config
 * helpers, posts it, then reads resource_pool and its tag, permission and network mapping tables
 * back through the small query helpers declared here. Every name carries the per-run suffix run,
 * so rows left by earlier runs or other tests never match a lookup or a name filter. Pools created
 * without an id in hand are found by name and added to the inherited pools list.
 */
package com.bralelor.vm.pool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Browse, create/edit/copy, batch create and delete pools; rebuild of the network mapping. */
class ResourcePoolTest extends PoolTestSupport {

    /**
     * Organization unchecked with only its workspace checked, so a pool saved with this tree is
     * expected to be granted to that single workspace, read back as default-workspace:WORKSPACE.
     */
    private static final String ORG_WITH_CHECKED_WORKSPACE =
            "[{\"id\":\"default-organization\",\"checked\":false,\"children\":[{\"id\":\"default-workspace\",\"checked\":true}]}]";

    /**
     * Returns the whole row keyed by column name; queryForMap throws unless exactly one row has
     * the id, which fails the test on a missing pool.
     */
    private Map<String, Object> row(String id) {
        return jdbcTemplate.queryForMap("select * from resource_pool where id = ?", id);
    }

    /**
     * Tags come back ordered by their row id, so the list compares directly with a List.of written
     * in the order the tags were sent.
     */
    private List<String> tags(String poolId) {
        return jdbcTemplate.queryForList("select tag_key from resource_pool_tag_mapping where resource_pool_id = ? order by id", String.class, poolId);
    }

    /**
     * Each grant reads as "source_id:TYPE", for example "default-workspace:WORKSPACE"; the query
     * has no order, so callers compare only lists of zero or one entry.
     */
    private List<String> grants(String poolId) {
        return jdbcTemplate.queryForList("select concat(source_id, ':', type) from resource_pool_permission where resource_pool_id = ?", String.class, poolId);
    }

    /**
     * Copy and batch save return no id, so the pool is found by its unique name; queryForObject
     * fails unless exactly one pool has it, which also checks that no duplicate was written.
     */
    private String idOf(String name) {
        String id = jdbcTemplate.queryForObject("select id from resource_pool where name = ?", String.class, name);
        pools.add(id);
        return id;
    }

    @Test
    void createEditAndCopyAPool() throws Exception {
        // One host and two networks; the two password items added next make the server drop
        // sfLoginPassword because the policy is dontChange, as the stored configuration check
        // below asserts.
        JSONArray config = config(List.of("esxi-a1.local"), "network-41", "dvportgroup-42");
        config.add(JSON.parseObject("{\"name\":\"changePasswordPolicy\",\"value\":\"dontChange\"}"));
        config.add(JSON.parseObject("{\"name\":\"sfLoginPassword\",\"value\":\"secret-1\"}"));
        JSONObject body = pool("rp-" + run, syncedAccountId(), config);
        body.put("tags", List.of("tag-" + run));
        body.put("permissions", JSON.parseArray(ORG_WITH_CHECKED_WORKSPACE));
        String id = addPool(body);

        Map<String, Object> created = row(id);
        // With the body as pool builds it, cpu_max_used_percentage is stored as 100 and
        // mem_config_ratio stays null.
        assertEquals(100, created.get("cpu_max_used_percentage"));
        assertNull(created.get("mem_config_ratio"));
        assertFalse(created.get("launch_configuration").toString().contains("sfLoginPassword"));
        // The mapping is expected in alphabetical order, not in the order the networks appear in
        // the config.
        assertEquals(List.of("dvportgroup-42", "network-41"), mappedNetworks(id));
        assertEquals(List.of("tag-" + run), tags(id));
        assertEquals(List.of("default-workspace:WORKSPACE"), grants(id));

        // an edit without tags and permissions: tags stay, the pool is opened to everyone, the mapping is rebuilt
        JSONObject edit = pool("rp-" + run, syncedAccountId(), config(List.of("esxi-a1.local"), "network-41"));
        // Putting the created id into the body turns it into an update of that row; the percentage
        // is sent as the string "80" and stored as the integer 80.
        edit.put("id", id);
        edit.put("cpuMaxUsedPercentage", "80");
        postAsAdmin("/resource-pool/update", edit);
        Map<String, Object> edited = row(id);
        // The update must keep create_time, so the row is changed in place rather than written
        // anew.
        assertEquals(created.get("create_time"), edited.get("create_time"));
        assertEquals(80, edited.get("cpu_max_used_percentage"));
        assertEquals(List.of("network-41"), mappedNetworks(id));
        assertEquals(List.of("tag-" + run), tags(id));
        assertEquals(List.of(), grants(id));

        // Removing id and renaming turns the same edited body into a copy request; the source
        // keeps its name and the copy maps only network-41, like the edited config.
        edit.remove("id");
        edit.put("name", "rp-copy-" + run);
        postAsAdmin("/resource-pool/copy", edit);
        String copy = idOf("rp-copy-" + run);
        assertEquals("rp-" + run, row(id).get("name"));
        assertEquals(List.of("network-41"), mappedNetworks(copy));
    }

    @Test
    void aPoolNeedsAUniqueName() throws Exception {
        // An empty name and then a taken name are each refused with their own message; the final
        // count of one proves the refused duplicate wrote no row.
        assertEquals("名称不能为空", failure(() -> postAsAdmin("/resource-pool/add", pool("", syncedAccountId(), config(List.of(), "network-41")))));
        addPool("unique-" + run, "network-41");
        assertEquals("名称不能重复", failure(() -> postAsAdmin("/resource-pool/add", pool("unique-" + run, syncedAccountId(), config(List.of(), "network-41")))));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from resource_pool where name = ?", Integer.class, "unique-" + run));
    }

    @Test
    void batchSaveCreatesOnePoolPerSelectedNetwork() throws Exception {
        JSONArray config = config(List.of("esxi-a1.local"), "network-41", "dvportgroup-42");
        // Index 4 is the item whose value later reads back as the network list; its valueObjArr
        // asks for one pool per entry, each naming its pool, its network and optionally tags and
        // permissions.
        JSONObject network = config.getJSONObject(4);
        // b1 carries a tag and a checked organization while b2 carries neither, so one batch
        // covers both the granted and the ungranted path.
        network.put("valueObjArr", JSON.parseArray("[{\"resourcePoolName\":\"b1-" + run + "\",\"network\":{\"id\":\"network-41\"},"
                + "\"tagsArray\":[\"tag-" + run + "\"],\"permissions\":[{\"id\":\"default-organization\",\"checked\":true}]},"
                + "{\"resourcePoolName\":\"b2-" + run + "\",\"network\":{\"id\":\"dvportgroup-42\"}}]"));
        JSONObject body = new JSONObject();
        body.put("addType", "network");
        body.put("accountId", syncedAccountId());
        body.put("memMaxUsedPercentage", "70");
        body.put("launchConfiguration", config);
        // batchSave answers with the literal body true.
        assertEquals("true", postAsAdmin("/resource-pool/batchSave", body));

        String b1 = idOf("b1-" + run);
        String b2 = idOf("b2-" + run);
        JSONArray saved = JSON.parseArray(row(b1).get("launch_configuration").toString());
        JSONObject savedNetwork = saved.getJSONObject(4);
        // Each pool stores only its own network in the network item, with autoSelectAll false;
        // item 2 keeps autoSelectAll as the string "true".
        assertEquals(List.of("network-41"), savedNetwork.getJSONArray("value"));
        assertFalse(savedNetwork.getBoolean("autoSelectAll"));
        assertEquals("true", saved.getJSONObject(2).getString("autoSelectAll"));
        // The description is filled from the pool name, and the shared memMaxUsedPercentage of 70
        // applies to every pool in the batch.
        assertEquals("b1-" + run, row(b1).get("description"));
        assertEquals(70, row(b1).get("mem_max_used_percentage"));
        assertEquals(List.of("network-41"), mappedNetworks(b1));
        assertEquals(List.of("tag-" + run), tags(b1));
        // A checked organization is stored as one ORGANIZATION grant.
        assertEquals(List.of("default-organization:ORGANIZATION"), grants(b1));
        assertEquals(List.of("dvportgroup-42"), mappedNetworks(b2));
        assertEquals(List.of(), tags(b2));
        assertEquals(List.of(), grants(b2));

        // Renaming only the second entry to b3 while b1 already exists: the whole batch is refused
        // naming b1, and the count over "b_-" + run, whose underscore matches one character, stays
        // 2, so b3 was not created either.
        network.getJSONArray("valueObjArr").getJSONObject(1).put("resourcePoolName", "b3-" + run);
        assertEquals("以下资源池名称已存在：b1-" + run, failure(() -> postAsAdmin("/resource-pool/batchSave", body)));
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from resource_pool where name like ?", Integer.class, "b_-" + run));
    }

    private List<String> list(Object filter) throws Exception {
        // Ids of the first page of at most 50 pools matching the filter, in the order the endpoint
        // returns them.
        JSONObject page = JSON.parseObject(postAsAdmin("/resource-pool/list/1/50", filter));
        return page.getJSONArray("listObject").stream().map(p -> ((JSONObject) p).getString("id")).collect(Collectors.toList());
    }

    @Test
    void listFiltersByAllTagsPlatformNameAndAccount() throws Exception {
        String both = addPool("list-both-" + run, "network-41");
        String one = addPool("list-one-" + run, "network-41");
        mapTags(both, "t1-" + run, "t2-" + run);
        mapTags(one, "t1-" + run);

        // The tags filter requires every listed tag, so only the pool mapped to both t1 and t2
        // matches.
        assertEquals(List.of(both), list(Map.of("tags", List.of("t1-" + run, "t2-" + run))));
        // The name filter matches on part of the name, since run is only the suffix of both pool
        // names; platform and one shared tag keep both.
        assertEquals(List.of(one, both), list(Map.of("tags", List.of("t1-" + run), "platform", VSPHERE, "name", run)));
        assertEquals(List.of(one, both), list(Map.of("accountId", syncedAccountId(), "name", run)));
        // An unknown platform or account gives an empty list, not an error.
        assertEquals(List.of(), list(Map.of("platform", "bralelor-other-plugin", "name", run)));
        assertEquals(List.of(), list(Map.of("accountId", "no-such-account", "name", run)));
    }

    @Test
    void capacityOfAVspherePoolTakesTheOversoldRatioOfItsDatastores() throws Exception {
        String id = addPool("cap-" + run, "network-41");
        JSONObject capacity = JSON.parseObject(getAsAdmin("/resource-pool/capacity/" + id));
        assertEquals(32L * 2400, capacity.getLongValue("cpuTotal"));
        assertEquals(262144L, capacity.getLongValue("memoryTotal"));
        assertEquals(4096L, capacity.getLongValue("storageTotal"));
        Map<String, Object> datastore = jdbcTemplate.queryForMap("select capacity, provisioned from vsphere_datastore"
                + " where account_id = ? and datastore_name = 'ds-a-shared'", syncedAccountId());
        // The expected ratio is provisioned * 100 / capacity rounded to the nearest whole number;
        // for example 150 provisioned on 100 capacity gives 150.
        assertEquals(Math.round(((Number) datastore.get("provisioned")).longValue() * 100.0 / ((Number) datastore.get("capacity")).longValue()),
                capacity.getLongValue("storageOversoldRatio"));

        JSONArray noDatastore = config(List.of("esxi-a1.local"), "network-41");
        // Emptying the value of item 3 gives a pool the capacity endpoint refuses with its
        // no-storage message.
        noDatastore.getJSONObject(3).put("value", List.of());
        String empty = addPool(pool("cap-empty-" + run, syncedAccountId(), noDatastore));
        assertEquals("资源池无可用存储", failure(() -> getAsAdmin("/resource-pool/capacity/" + empty)));
    }

    @Test
    void networkStatusAndNetworksOfAPool() throws Exception {
        // IP pools that other tests bound to the stand-in's networks would count here
        jdbcTemplate.update("delete from network_ip_pool where cloud_network_id in (?, ?)", networkKey("network-41"), networkKey("dvportgroup-42"));
        String id = addPool("net-" + run, "network-41", "dvportgroup-42");
        String status = "/resource-pool/networkStatus/" + id + "/" + syncedAccountId();
        JSONObject before = JSON.parseObject(getAsAdmin(status));
        // The status counts networks bound to an IP pool over the networks mapped to the pool:
        // none of two gives "0/2" and red.
        assertEquals("0/2", before.getString("networkStatus"));
        assertEquals("red", before.getString("networkStatusColor"));
        // An account the pool is not under gives an empty body rather than an error.
        assertEquals("", getAsAdmin("/resource-pool/networkStatus/" + id + "/no-such-account"));

        String binding = "nip-" + run;
        jdbcTemplate.update("insert into network_ip_pool (id, cloud_network_id, ip_pool_id) values (?, ?, ?)", binding, networkKey("network-41"), "ipp-" + run);
        // The finally block removes the inserted binding even when an assertion fails, so later
        // network status checks start from the same state.
        try {
            JSONObject after = JSON.parseObject(getAsAdmin(status));
            assertEquals("1/2", after.getString("networkStatus"));
            // One of two networks bound gives "1/2" and yellow.
            assertEquals("yellow", after.getString("networkStatusColor"));

            JSONObject page = JSON.parseObject(postAsAdmin("/resource-pool/networks/" + id + "/1/10", "{}"));
            // itemCount is 2 for the two networks mapped to the pool.
            assertEquals(2, page.getIntValue("itemCount"));
            JSONObject vmNetwork = page.getJSONArray("listObject").stream().map(JSONObject.class::cast)
                    .filter(n -> "network-41".equals(n.getString("networkId"))).findFirst().orElseThrow();
            assertEquals(1, vmNetwork.getIntValue("ipPoolCount"));
            // Cluster names are sorted before comparing, so their order in the response is not
            // checked.
            assertEquals(List.of("Cluster-A", "Cluster-B"), vmNetwork.getJSONArray("clusterNames").stream().sorted().collect(Collectors.toList()));
        } finally {
            jdbcTemplate.update("delete from network_ip_pool where id = ?", binding);
        }
    }

    @Test
    void deleteRemovesThePoolWithItsTagsAndGrants() throws Exception {
        JSONObject body = pool("del-" + run, syncedAccountId(), config(List.of("esxi-a1.local"), "network-41"));
        body.put("tags", List.of("tag-" + run));
        body.put("permissions", JSON.parseArray(ORG_WITH_CHECKED_WORKSPACE));
        String id = addPool(body);
        // Delete is a GET; its response body is not checked.
        getAsAdmin("/resource-pool/delete/" + id);
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from resource_pool where id = ?", Integer.class, id));
        assertEquals(List.of(), tags(id));
        assertEquals(List.of(), grants(id));
        // The delete is recorded exactly once in operation_log under the pool id.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from operation_log where resource_id = ? and operation = '删除'", Integer.class, id));
    }

    @Test
    void maintenanceRebuildsTheNetworkMappingOfVspherePools() throws Exception {
        String id = addPool("maint-" + run, "network-41", "dvportgroup-42");
        // The mapping is wiped directly so only the maintenance call can restore it; calling it
        // twice and still reading each network once shows a rebuild adds no duplicates.
        jdbcTemplate.update("delete from resource_pool_cloud_network_mapping where resource_pool_id = ?", id);
        getAsAdmin("/resource-pool/maintain/resourcePool/network");
        getAsAdmin("/resource-pool/maintain/resourcePool/network");
        assertEquals(List.of("dvportgroup-42", "network-41"), mappedNetworks(id));
    }
}
