/*
 * Drives the pool jobs and the startup service by direct calls instead of schedules:
 * ResourcePoolAutoSelectJob.resourcePoolCheck (also reached through /resource-pool/autoSelect),
 * AutoCreateResourcePoolJob.autoFindClusterAndCreateResourcePool, and
 * maintainResourcePoolNetworkRelations fed a ContextRefreshedEvent built here. Each test stores a
 * pool or rule, runs the job, then reads resource_pool.launch_configuration and the pool's network
 * mapping back from the database. Pool ids are added to the inherited pools list, and dropPools
 * deletes the pools in that list.
 */
package com.bralelor.vm.pool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.job.AutoCreateResourcePoolJob;
import com.bralelor.vm.job.ResourcePoolAutoSelectJob;
import com.bralelor.vm.service.MaintainResourcePoolNetworkRelationsAfterInitService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/** Pools for new clusters; the refresh of "select all" items (also by autoSelect); the network mapping at start. */
class ResourcePoolJobsTest extends PoolTestSupport {

    @Autowired
    private AutoCreateResourcePoolJob autoCreateResourcePoolJob;
    @Autowired
    private ResourcePoolAutoSelectJob resourcePoolAutoSelectJob;
    @Autowired
    private MaintainResourcePoolNetworkRelationsAfterInitService maintainService;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Reads the stored launch configuration straight from the row, so the tests see what the job
     * wrote rather than an API view of it.
     */
    private JSONArray stored(String poolId) {
        return JSON.parseArray(jdbcTemplate.queryForObject("select launch_configuration from resource_pool where id = ?", String.class, poolId));
    }

    /**
     * Returns the value array of the first item with that name; orElseThrow fails the test if the
     * item is missing.
     */
    private static List<Object> value(JSONArray config, String name) {
        return config.stream().map(JSONObject.class::cast).filter(i -> name.equals(i.getString("name"))).findFirst().orElseThrow().getJSONArray("value");
    }

    /** Cluster-A's configuration whose hosts item selects all hosts, with a network the cloud no longer has. */
    private static JSONArray selectAllHosts(String datastore) {
        // In this layout item 2 is the hosts item and item 3 the datastoreNames item. The
        // configuration starts with only esxi-a1 selected, and network-gone is included so the
        // refresh has a stale value to drop.
        JSONArray config = config(List.of("esxi-a1.local"), "network-41", "network-gone", "dvportgroup-42");
        config.getJSONObject(2).put("autoSelectAll", "true");
        config.getJSONObject(3).put("value", List.of(datastore));
        return config;
    }

    @Test
    void dailyRefreshSelectsAllHostsAgainAndKeepsTheOtherValuesStillOffered() throws Exception {
        String id = addPool(pool("auto-" + run, syncedAccountId(), selectAllHosts("ds-a-shared")));
        // The mapping is cleared first so that its rebuild by the refresh can be seen.
        jdbcTemplate.update("delete from resource_pool_cloud_network_mapping where resource_pool_id = ?", id);
        resourcePoolAutoSelectJob.resourcePoolCheck();

        JSONArray config = stored(id);
        // The refresh selects both Cluster-A hosts and offers both of them. It keeps the datastore
        // that is still offered, drops network-gone, and maps the remaining two networks again.
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local"), value(config, "hosts"));
        assertEquals(2, config.getJSONObject(2).getJSONArray("optionList").size());
        assertEquals(List.of("ds-a-shared"), value(config, "datastoreNames"));
        assertEquals(List.of("network-41", "dvportgroup-42"), value(config, "network"));
        assertEquals(List.of("dvportgroup-42", "network-41"), mappedNetworks(id));
    }

    @Test
    void refreshEndsWhenASelectAllItemRefreshesAnItemBeforeIt() throws Exception {
        // The datastore item is moved ahead of hosts, so refreshing the select-all hosts item
        // refreshes an item before it. The one-minute preemptive timeout fails the test if the
        // refresh keeps going instead of ending.
        JSONArray config = selectAllHosts("ds-a-shared");
        config.add(2, config.remove(3));
        String id = addPool(pool("auto-order-" + run, syncedAccountId(), config));
        assertTimeoutPreemptively(Duration.ofMinutes(1), () -> resourcePoolAutoSelectJob.resourcePoolCheck());
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local"), value(stored(id), "hosts"));
        assertEquals(List.of("ds-a-shared"), value(stored(id), "datastoreNames"));
    }

    @Test
    void refreshLeavesAPoolAloneWhenARequiredItemWouldBeEmpty() throws Exception {
        // ds-b1-local is not mounted by Cluster-A's hosts
        String id = addPool(pool("auto-empty-" + run, syncedAccountId(), selectAllHosts("ds-b1-local")));
        // The raw stored string is kept so that the check after the endpoint call proves the pool
        // was not rewritten at all.
        String before = jdbcTemplate.queryForObject("select launch_configuration from resource_pool where id = ?", String.class, id);
        getAsAdmin("/resource-pool/autoSelect");
        assertEquals(before, jdbcTemplate.queryForObject("select launch_configuration from resource_pool where id = ?", String.class, id));
    }

    @Test
    void ruleCreatesAPoolForEachClusterNoPoolIsNamedAfter() throws Exception {
        for (String cluster : List.of("Cluster-A", "Cluster-B")) {
            // Pools already named after the clusters are recorded and dropped, so that the job
            // finds clusters that no pool is named after.
            jdbcTemplate.queryForList("select id from resource_pool where name = ?", String.class, cluster).forEach(pools::add);
        }
        dropPools();
        pools.clear();
        // The rule template has no hosts and an emptied item 1, which the job fills with the
        // cluster name. Its hosts and datastore items both select all.
        JSONArray config = config(List.of(), "network-41", "dvportgroup-42");
        config.getJSONObject(1).put("value", List.of());
        config.getJSONObject(2).put("autoSelectAll", "true");
        config.getJSONObject(3).put("autoSelectAll", "true");
        String rule = "rule-" + run;
        // The rule carries capacity 90, a default-organization permission and one tag, and each
        // created pool is checked for all three.
        jdbcTemplate.update("insert into vm_auto_resource_pool_rule (id, account_id, data_center, launch_configuration, permissions,"
                        + " tag_id_array, cpu_max_used_percentage, enable_capacity_check, status, create_time) values (?, ?, 'Datacenter', ?, ?, ?, 90, 1, 1, 0)",
                rule, syncedAccountId(), config.toJSONString(), "[{\"id\":\"default-organization\",\"checked\":true}]", "[\"rt-" + run + "\"]");
        try {
            // The second run must not add pools, since both clusters now have one; the later
            // rows.size() check of 1 proves it.
            autoCreateResourcePoolJob.autoFindClusterAndCreateResourcePool();
            autoCreateResourcePoolJob.autoFindClusterAndCreateResourcePool();
            Map<String, String> expectedHosts = Map.of("Cluster-A", "[\"esxi-a1.local\",\"esxi-a2.local\"]", "Cluster-B", "[\"esxi-b1.local\"]");
            Map<String, List<String>> expectedNetworks = Map.of("Cluster-A", List.of("dvportgroup-42", "network-41"), "Cluster-B", List.of("network-41"));
            for (String cluster : List.of("Cluster-A", "Cluster-B")) {
                List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from resource_pool where name = ?", cluster);
                assertEquals(1, rows.size());
                Map<String, Object> row = rows.get(0);
                String id = (String) row.get("id");
                // Created pools go into pools so that the shared cleanup removes them.
                pools.add(id);
                assertEquals(cluster, row.get("description"));
                assertEquals(90, row.get("cpu_max_used_percentage"));
                JSONArray stored = JSON.parseArray((String) row.get("launch_configuration"));
                // Item 1 takes the cluster name, and hosts lists all of that cluster's hosts: two
                // for Cluster-A and one for Cluster-B.
                assertEquals(cluster, stored.getJSONObject(1).getString("value"));
                assertEquals(expectedHosts.get(cluster), JSON.toJSONString(value(stored, "hosts")));
                assertEquals(expectedNetworks.get(cluster), mappedNetworks(id));
                assertEquals(List.of("rt-" + run), jdbcTemplate.queryForList("select tag_key from resource_pool_tag_mapping where resource_pool_id = ?", String.class, id));
                assertEquals(List.of("default-organization:ORGANIZATION"), jdbcTemplate.queryForList(
                        "select concat(source_id, ':', type) from resource_pool_permission where resource_pool_id = ?", String.class, id));
            }
        } finally {
            // The rule is deleted in finally so that later runs of the job do not create pools
            // from it.
            jdbcTemplate.update("delete from vm_auto_resource_pool_rule where id = ?", rule);
        }
    }

    @Test
    void atStartTheNetworkMappingIsRebuiltOnlyWhenItIsEmpty() throws Exception {
        String first = addPool("start-1-" + run, "network-41");
        String second = addPool("start-2-" + run, "network-41", "dvportgroup-42");
        // Only first loses its mapping; second's rows keep the table non-empty.
        jdbcTemplate.update("delete from resource_pool_cloud_network_mapping where resource_pool_id = ?", first);
        // While any mapping row exists the service leaves the table alone, so first stays
        // unmapped.
        maintainService.maintainResourcePoolNetworkRelations(new ContextRefreshedEvent(applicationContext));
        assertEquals(List.of(), mappedNetworks(first));

        // Once the whole table is empty, the service rebuilds the mapping for every pool from its
        // configured networks.
        jdbcTemplate.update("delete from resource_pool_cloud_network_mapping");
        maintainService.maintainResourcePoolNetworkRelations(new ContextRefreshedEvent(applicationContext));
        assertEquals(List.of("network-41"), mappedNetworks(first));
        assertEquals(List.of("dvportgroup-42", "network-41"), mappedNetworks(second));
    }
}
