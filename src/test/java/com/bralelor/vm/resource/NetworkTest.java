/*
 * Exercises the network endpoints through an admin session: binding and unbinding IP pools, the
 * paged network list with its pools, clusters and datacenters, lookups by pool, by network ids and
 * by account, and setting an alias. Each test writes cloud_network and cluster mapping rows
 * straight into the database with the network helper, then calls the endpoints and checks both the
 * JSON answers and the tables. Pools made by the pool helper are recorded so the after-each hook
 * deletes them. Networks and mappings stay in place and are kept apart only by unique ids.
 */
package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cloud networks with their IP-pool bindings, datacenters and clusters. */
class NetworkTest extends ResourceTestSupport {

    /**
     * Ids of the vm_ip_pool rows inserted by the current test. JUnit creates a new instance for
     * each test method by default, so the list starts empty for every test.
     */
    private final List<String> pools = new ArrayList<>();

    /** A network of the synced account, present in two clusters; its cloud_network id. */
    private String network(String accountId, String networkId, String name) {
        String id = unique("net");
        jdbcTemplate.update("insert into cloud_network (id, cloud_credential_id, network_id, network_name, cloud_provider_name) values (?, ?, ?, ?, 'bralelor-vsphere-plugin')",
                id, accountId, networkId, name);
        // Each network gets two mapping rows, one per cluster, both in the same datacenter. This
        // is why the list test expects two cluster names and two equal datacenter names.
        for (String cluster : new String[]{"Cluster-A", "Cluster-B"}) {
            jdbcTemplate.update("insert into cloud_cluster_network_mapping (id, cloud_credential_id, cluster_name, datacenter, network_id, network_name) values (?, ?, ?, 'Datacenter', ?, ?)",
                    unique("map"), accountId, cluster, networkId, name);
        }
        // Returns the cloud_network row id, not the networkId argument; the bind, list and edit
        // endpoints are addressed by this row id.
        return id;
    }

    @AfterEach
    void removePools() {
        // Runs after every test whether it passed or failed, so a failing assertion still leaves
        // no pool rows behind.
        pools.forEach(id -> jdbcTemplate.update("delete from vm_ip_pool where id = ?", id));
    }

    private String pool() {
        String id = unique("pool");
        pools.add(id);
        jdbcTemplate.update("insert into vm_ip_pool (id, name, create_time) values (?, ?, ?)", id, id, System.currentTimeMillis());
        return id;
    }

    /** Binding a pool shows on the network list and the pickers; unbinding removes it. */
    @Test
    void bindAndUnbindAnIpPool() throws Exception {
        String account = syncedAccountId();
        String name = unique("network");
        String network = network(account, unique("dvportgroup"), name);
        String pool = pool();
        MockHttpSession admin = admin();

        postAs(admin, "/network/add/{networkId}/{ipPoolId}", "", network, pool);
        // The same binding is posted twice; the count below requires a single network_ip_pool row,
        // so a repeated bind must not store a duplicate.
        postAs(admin, "/network/add/{networkId}/{ipPoolId}", "", network, pool);
        assertEquals(1, count("select count(*) from network_ip_pool where cloud_network_id = ? and ip_pool_id = ?", network, pool));

        Map<String, Object> request = new HashMap<>();
        request.put("accountId", account);
        request.put("networkName", name);
        // Filtering by account and the unique name narrows page 1 of size 10 to just this network,
        // which is why itemCount is 1 and index 0 is the network.
        JSONObject page = JSON.parseObject(postAs(admin, "/network/networksList/1/10", request));
        assertEquals(1, page.getLongValue("itemCount"));
        JSONObject listed = page.getJSONArray("listObject").getJSONObject(0);
        assertEquals(network, listed.getString("id"));
        assertEquals(1, listed.getIntValue("ipPoolCount"));
        assertEquals(List.of(pool), listed.getJSONArray("ipPoolIds").toJavaList(String.class));
        // Cluster names are compared as a set because their order is not asserted. Datacenter
        // names are compared as a list with one entry per mapping row, so duplicates are kept.
        assertEquals(Set.of("Cluster-A", "Cluster-B"), Set.copyOf(listed.getJSONArray("clusterNames").toJavaList(String.class)));
        assertEquals(List.of("Datacenter", "Datacenter"), listed.getJSONArray("datacenterNames").toJavaList(String.class));
        assertEquals("vCenter", listed.getString("cloudAccountName"));

        // The lookup by pool answers with bare network ids, parsed as strings, rather than
        // objects.
        assertEquals(List.of(network), JSON.parseArray(getAs(admin, "/network/getNetworkByIpPoolId/{id}", pool), String.class));
        JSONArray byIds = JSON.parseArray(postAs(admin, "/network/getNetworkByNetworkIds", Map.of("networkIds", List.of(network))));
        assertEquals(name, byIds.getJSONObject(0).getString("networkName"));
        assertEquals(2, byIds.getJSONObject(0).getJSONArray("clusterNames").size());

        // Unbinding is addressed by the same network and pool pair as binding, and it removes
        // every row of the network here because only one pool was bound.
        postAs(admin, "/network/cancel/{networkId}/{ipPoolId}", "", network, pool);
        assertEquals(0, count("select count(*) from network_ip_pool where cloud_network_id = ?", network));
        // The network stays listed after unbinding, now with a pool count of 0.
        listed = JSON.parseObject(postAs(admin, "/network/networksList/1/10", request)).getJSONArray("listObject").getJSONObject(0);
        assertEquals(0, listed.getIntValue("ipPoolCount"));
    }

    /** The networks of given accounts. */
    @Test
    void networksOfAccounts() throws Exception {
        String account = syncedAccountId();
        String network = network(account, unique("network"), unique("network"));
        MockHttpSession admin = admin();
        String body = postAs(admin, "/network/getNetworkByAccountIds", Map.of("accountIds", List.of(account)));
        List<String> ids = JSON.parseArray(body).stream().map(n -> ((JSONObject) n).getString("id")).toList();
        assertTrue(ids.contains(network));
        // The check is at least three rather than an exact number: the synced account already has
        // networks of its own besides the one added here.
        assertTrue(ids.size() >= 3, "the synced networks too");
        // An account id that matches nothing yields an empty array, not an error.
        assertEquals(0, JSON.parseArray(postAs(admin, "/network/getNetworkByAccountIds", Map.of("accountIds", List.of(unique("none"))))).size());
    }

    /** The alias is written to the network and to its cluster mappings. */
    @Test
    void networkAlias() throws Exception {
        String account = syncedAccountId();
        String networkId = unique("dvportgroup");
        String network = network(account, networkId, unique("network"));
        // The edit carries the row id together with the network id and account. The alias is then
        // expected both on the cloud_network row and on the mapping rows matched by network id.
        Map<String, Object> edit = new HashMap<>();
        edit.put("id", network);
        edit.put("networkId", networkId);
        edit.put("cloudCredentialId", account);
        edit.put("otherName", unique("业务网"));
        postAs(admin(), "/network/edit", edit);
        assertEquals(edit.get("otherName"), jdbcTemplate.queryForObject("select other_name from cloud_network where id = ?", String.class, network));
        // Two equal values are expected, one for each cluster mapping row the helper created.
        assertEquals(List.of(edit.get("otherName"), edit.get("otherName")), jdbcTemplate.queryForList(
                "select network_other_name from cloud_cluster_network_mapping where network_id = ?", String.class, networkId));
    }
}
