/*
 * Base for resource pool tests: builds pool configuration JSON in the shape of the vSphere form,
 * adds pools through the admin endpoint, and deletes every pool it added after each test. addPool
 * records each new id in pools. dropPools deletes the tag, permission and network mapping rows of
 * those pools before the pool rows, so rows inserted by mapTags and grant go too. Other helpers
 * read synced network rows and create a user in a fresh organization and workspace.
 */
package com.bralelor.vm.pool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.springframework.mock.web.MockHttpSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Resource pools on the synced stand-in vSphere account, removed again after each test. */
abstract class PoolTestSupport extends VmTestSupport {
    static final String VSPHERE = "bralelor-vsphere-plugin";
    /** Makes names and ids of one run unique. */
    final String run = unique();
    /**
     * Only ids added through addPool are listed here and dropped after the test.
     */
    final List<String> pools = new ArrayList<>();

    @AfterEach
    void dropPools() {
        for (String id : pools) {
            // Rows that reference the pool are deleted before the pool row itself.
            for (String table : new String[]{"resource_pool_tag_mapping", "resource_pool_permission", "resource_pool_cloud_network_mapping"}) {
                jdbcTemplate.update("delete from " + table + " where resource_pool_id = ?", id);
            }
            jdbcTemplate.update("delete from resource_pool where id = ?", id);
        }
    }

    /** An item of the stand-in's vm form. */
    static JSONObject item(String name, String method, String valueField, Object value, String... related) {
        // An ordered JSONObject keeps the keys in insertion order in the serialized form.
        JSONObject item = new JSONObject(true);
        item.put("name", name);
        // A list value marks a multiple choice, any other value a single choice.
        item.put("inputType", value instanceof List ? "multiSelect" : "combobox");
        item.put("method", method);
        item.put("valueField", valueField);
        item.put("required", true);
        item.put("value", value);
        if (related.length > 0) {
            // related names the items that depend on this one's value.
            item.put("related", List.of(related));
        }
        return item;
    }

    /** A pool's configuration on Cluster-A: the given hosts, datastore ds-a-shared and the given (cloud-side) networks. */
    static JSONArray config(List<String> hosts, String... networks) {
        JSONArray config = new JSONArray();
        // Region feeds cluster; cluster feeds hosts, datastores and network; hosts feed datastores
        // and network.
        config.add(item("regionId", "getRegions", "name", "Datacenter", "cluster"));
        JSONObject cluster = item("cluster", "getClusters", "name", "Cluster-A", "hosts", "datastoreNames", "network");
        cluster.put("optionList", JSON.parseArray("[{\"name\":\"Cluster-A\",\"vsphereDrs\":\"true\"},{\"name\":\"Cluster-B\"}]"));
        config.add(cluster);
        JSONObject hostItem = item("hosts", "getHosts", "name", hosts, "datastoreNames", "network");
        // autoSelectAll is the string "false", not a boolean.
        hostItem.put("autoSelectAll", "false");
        config.add(hostItem);
        config.add(item("datastoreNames", "getDatastores", "name", List.of("ds-a-shared")));
        // Networks are chosen by id, unlike the other items, which use name.
        JSONObject network = item("network", "getNetworks", "id", List.of(networks));
        network.put("$children", new JSONObject());
        config.add(network);
        return config;
    }

    static JSONObject pool(String name, String accountId, JSONArray config) {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("accountId", accountId);
        body.put("launchConfiguration", config.toJSONString());
        return body;
    }

    /** POST /resource-pool/add; the new pool's id. */
    String addPool(JSONObject body) throws Exception {
        String id = JSON.parseObject(postAsAdmin("/resource-pool/add", body)).getString("id");
        pools.add(id);
        return id;
    }

    String addPool(String name, String... networks) throws Exception {
        // A one-host pool on esxi-a1.local of the synced account with the given networks.
        return addPool(pool(name, syncedAccountId(), config(List.of("esxi-a1.local"), networks)));
    }

    void mapTags(String poolId, String... tagIds) {
        for (String tag : tagIds) {
            // Each tag id is stored as the tag_key of a mapping row.
            jdbcTemplate.update("insert into resource_pool_tag_mapping (resource_pool_id, tag_key) values (?, ?)", poolId, tag);
        }
    }

    void grant(String poolId, String sourceId, String type) {
        // Each grant gets a random UUID as its row id.
        jdbcTemplate.update("insert into resource_pool_permission (id, resource_pool_id, source_id, type) values (?, ?, ?, ?)",
                UUID.randomUUID().toString(), poolId, sourceId, type);
    }

    /** The primary key of a synced network of the stand-in account. */
    String networkKey(String networkId) throws Exception {
        // queryForObject expects exactly one synced row for that network id.
        return jdbcTemplate.queryForObject("select id from cloud_network where cloud_credential_id = ? and network_id = ?",
                String.class, syncedAccountId(), networkId);
    }

    List<String> mappedNetworks(String poolId) {
        // Joins the mapping to cloud_network, so the network ids come back sorted, not the row
        // keys.
        return jdbcTemplate.queryForList("select n.network_id from resource_pool_cloud_network_mapping m join cloud_network n"
                + " on n.id = m.network_id where m.resource_pool_id = ? order by n.network_id", String.class, poolId);
    }

    /** A user with the USER role in a new workspace of a new organization; its session. */
    MockHttpSession userInNewWorkspace(String workspaceId, String organizationId) throws Exception {
        // The organization id also serves as its name, and the same holds for the workspace.
        jdbcTemplate.update("insert into organization (id, name) values (?, ?)", organizationId, organizationId);
        jdbcTemplate.update("insert into workspace (id, name, organization_id) values (?, ?, ?)", workspaceId, workspaceId, organizationId);
        return userSession("USER", workspaceId);
    }
}
