/*
 * Exercises the automatic resource pool rule endpoints under RULES and their cluster discovery
 * runs. rule builds a rule from the launch form of the synced account's plugin and fills in a data
 * center, cluster options, networks, an organization grant and a tag. Each test saves rules
 * through the API and reads the stored rows back with jdbcTemplate. Every rule id built is
 * recorded in rules, so cleanUp can delete the rules with their tag mappings, the two tags made
 * before each test, and any pool named after a cluster. The discovery test checks which pools a
 * run creates and what each new pool copies from its rule.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * List rules; create or edit a rule, with its form helpers; switch or delete a rule; run cluster discovery: a resource
 * pool for every cluster of the rule's data center that no pool is named after.
 */
class AutoResourcePoolRuleTest extends BasicTestSupport {
    private static final String RULES = "/autoFindResourcePoolRule";
    /** The stand-in vCenter's clusters; discovery matches pools by name over all accounts. */
    private static final List<String> CLUSTERS = List.of("Cluster-A", "Cluster-B");

    /**
     * Ids of every rule built, including any whose save is refused, so cleanUp removes whatever
     * was stored.
     */
    private final List<String> rules = new ArrayList<>();
    private String parentTag;
    private String childTag;

    @BeforeEach
    void tags() {
        parentTag = unique("tag");
        childTag = unique("tag");
        insert("resource_pool_tag", Map.of("id", parentTag, "tag_key", parentTag, "tag_value", "Env"));
        // The child tag carries the parent's id as its tag_key and as its parent, making the
        // two-level tree the tag tree endpoint is checked against.
        insert("resource_pool_tag", Map.of("id", childTag, "tag_key", parentTag, "tag_value", "prod", "parent", parentTag));
    }

    @AfterEach
    void cleanUp() {
        rules.forEach(id -> {
            jdbcTemplate.update("delete from vm_auto_resource_pool_rule where id = ?", id);
            jdbcTemplate.update("delete from vm_auto_resource_pool_rule_tag_mapping where auto_resource_pool_rule_id = ?", id);
        });
        jdbcTemplate.update("delete from resource_pool_tag where id in (?, ?)", parentTag, childTag);
        // Pools named after the clusters are removed even if they existed before the test, because
        // discovery matches pools by name only.
        deleteClusterPools();
    }

    /**
     * Deletes every pool named after a cluster in CLUSTERS, removing its tag, permission and
     * network mappings before the pool itself.
     */
    private void deleteClusterPools() {
        for (String name : CLUSTERS) {
            for (String pool : jdbcTemplate.queryForList("select id from resource_pool where name = ?", String.class, name)) {
                for (String table : List.of("resource_pool_tag_mapping", "resource_pool_permission", "resource_pool_cloud_network_mapping")) {
                    jdbcTemplate.update("delete from " + table + " where resource_pool_id = ?", pool);
                }
                jdbcTemplate.update("delete from resource_pool where id = ?", pool);
            }
        }
    }

    /**
     * A rule as the form sends it: the page template of the synced account's plugin, with the data center, the
     * cluster options the plugin lists, two networks, the organization granted, the child tag and a CPU limit.
     */
    private JSONObject rule(String accountId, String dataCenter, String organization) throws Exception {
        String synced = syncedAccountId();
        // Fetches the form of the synced account's plugin whatever accountId the rule is for.
        JSONArray form = JSON.parseArray(getAsAdmin("/product/launch/configuration/account/" + synced + "/vm"));
        // The region is first set to "Datacenter" so that getClusters lists that data center's
        // clusters, and only then replaced by the rule's own data center.
        item(form, "regionId").put("value", "Datacenter");
        item(form, "cluster").put("optionList", JSON.parseArray(postAsAdmin("/product/launch/configuration/account/" + synced + "/getClusters",
                Map.of("launchConfiguration", form))));
        item(form, "regionId").put("value", dataCenter);
        item(form, "network").put("value", List.of("network-41", "dvportgroup-42"));
        // memMaxUsedPercentage is sent empty, and the save test expects 100 to be stored;
        // memConfigRatio is left out and stays null.
        JSONObject rule = JSON.parseObject("{addType: 'cluster', cpuMaxUsedPercentage: '80', memMaxUsedPercentage: '', cpuConfigRatio: '2', enableCapacityCheck: true}");
        rule.put("id", unique("rule"));
        rule.put("accountId", accountId);
        rule.put("launchConfiguration", form);
        // Grants the organization with checked true; the workspace tree later shows it and its
        // first workspace as checked.
        rule.put("permissions", JSON.parseArray("[{id: '" + organization + "', checked: true}]"));
        rule.put("tags", List.of(childTag));
        rules.add(rule.getString("id"));
        return rule;
    }

    private static JSONObject item(JSONArray launchConfiguration, String name) {
        // Finds a form item by name; orElseThrow fails the test if the form lacks it.
        return launchConfiguration.stream().map(i -> (JSONObject) i).filter(i -> name.equals(i.getString("name"))).findFirst().orElseThrow();
    }

    private Map<String, Object> row(String id) {
        return jdbcTemplate.queryForMap("select * from vm_auto_resource_pool_rule where id = ?", id);
    }

    private List<String> ruleTags(String id) {
        return jdbcTemplate.queryForList("select tag_key from vm_auto_resource_pool_rule_tag_mapping where auto_resource_pool_rule_id = ?", String.class, id);
    }

    @Test
    void savingARuleStoresItsFormDefaultsAndTags() throws Exception {
        String org = organization(1);
        String dataCenter = unique("dc");
        JSONObject rule = rule(syncedAccountId(), dataCenter, org);
        String id = rule.getString("id");
        postAsAdmin(RULES + "/save", rule);

        Map<String, Object> row = row(id);
        assertEquals(dataCenter, row.get("data_center"));
        assertEquals("cluster", row.get("add_type"));
        assertEquals(true, row.get("status"));
        assertEquals(80, row.get("cpu_max_used_percentage"));
        assertEquals(100, row.get("mem_max_used_percentage"));
        assertEquals(2, row.get("cpu_config_ratio"));
        assertNull(row.get("mem_config_ratio"));
        JSONArray saved = JSON.parseArray((String) row.get("launch_configuration"));
        // The stored form carries values the test never set: location "host", and autoSelectAll on
        // hosts.
        assertEquals("host", item(saved, "location").getString("value"));
        assertEquals(Boolean.TRUE, item(saved, "hosts").get("autoSelectAll"));
        assertEquals(List.of(childTag), ruleTags(id));

        // one rule per account and data center
        failure(() -> postAsAdmin(RULES + "/save", rule(syncedAccountId(), dataCenter, org)));
        // The second save for the same account and data center is refused, so exactly one row
        // matches them.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from vm_auto_resource_pool_rule where account_id = ? and data_center = ?",
                Integer.class, syncedAccountId(), dataCenter));

        // form helpers: the rule's tag tree, its workspace tree, the data centers of the rules
        JSONArray tagTree = JSON.parseArray(getAsAdmin("/resource-pool-rule-tag/mapping/list/" + id));
        // The tree's root is the parent tag, with the rule's child tag beneath it.
        assertEquals(parentTag, tagTree.getJSONObject(0).getString("id"));
        assertEquals(childTag, tagTree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));

        List<JSONObject> tree = JSON.parseArray(getAsAdmin(RULES + "/workspace/tree/" + id)).toJavaList(JSONObject.class);
        JSONObject granted = tree.stream().filter(n -> org.equals(n.getString("id"))).findFirst().orElseThrow();
        assertTrue(granted.getBooleanValue("checked"));
        // The granted organization's first workspace is checked as well.
        assertTrue(granted.getJSONArray("children").getJSONObject(0).getBooleanValue("checked"));
        // default-organization was not granted, so it stays unchecked.
        assertFalse(tree.stream().filter(n -> "default-organization".equals(n.getString("id"))).findFirst().orElseThrow().getBooleanValue("checked"));

        assertTrue(dataCenters(getAsAdmin(RULES + "/dataCenter/list/" + syncedAccountId())).contains(dataCenter));
        assertTrue(dataCenters(getAsAdmin(RULES + "/dataCenter/listall")).contains(dataCenter));
    }

    private static List<String> dataCenters(String body) {
        return JSON.parseArray(body).stream().map(d -> ((JSONObject) d).getString("id")).collect(Collectors.toList());
    }

    @Test
    void editingARuleOverwritesItAndItsTags() throws Exception {
        JSONObject rule = rule(syncedAccountId(), unique("dc"), organization(0));
        String id = rule.getString("id");
        postAsAdmin(RULES + "/save", rule);
        // create_time is read back so it can be sent with the update; the check below shows the
        // update keeps it.
        long created = (Long) row(id).get("create_time");

        rule.put("createTime", String.valueOf(created));
        rule.put("cpuMaxUsedPercentage", "60");
        // An empty cpuConfigRatio clears the stored ratio to null.
        rule.put("cpuConfigRatio", "");
        // Tags are replaced, not added to: only the parent tag remains afterwards.
        rule.put("tags", List.of(parentTag));
        postAsAdmin(RULES + "/update", rule);

        Map<String, Object> row = row(id);
        assertEquals(60, row.get("cpu_max_used_percentage"));
        assertNull(row.get("cpu_config_ratio"));
        assertEquals(created, row.get("create_time"));
        assertEquals(List.of(parentTag), ruleTags(id));
    }

    @Test
    void rulesAreListedNewestFirstFilteredSwitchedAndDeleted() throws Exception {
        // A fresh account id that no other rule uses, so lists filtered by it hold only these two
        // rules; no cloud_account row is inserted for it.
        String account = unique("account");
        JSONObject first = rule(account, "dc-one", organization(0));
        postAsAdmin(RULES + "/save", first);
        // The pause gives the second rule a later create time, so the newest-first order is
        // certain.
        Thread.sleep(5);
        JSONObject second = rule(account, "dc-two", organization(0));
        postAsAdmin(RULES + "/save", second);
        String one = first.getString("id");
        String two = second.getString("id");

        assertEquals(List.of(two, one), listed(Map.of("accountId", account)));
        assertEquals(List.of(one), listed(Map.of("accountId", account, "dataCenter", "dc-one")));
        // With a page size of 1, itemCount still reports both rules.
        assertEquals(2, JSON.parseObject(postAsAdmin(RULES + "/list/1/1", Map.of("accountId", account))).getIntValue("itemCount"));

        // changeStatus flips the status, so calling it twice restores true.
        getAsAdmin(RULES + "/changeStatus/" + one);
        assertEquals(false, row(one).get("status"));
        assertEquals(List.of(one), listed(Map.of("accountId", account, "status", false)));
        getAsAdmin(RULES + "/changeStatus/" + one);
        assertEquals(true, row(one).get("status"));

        getAsAdmin(RULES + "/delete/" + one);
        assertEquals(List.of(two), listed(Map.of("accountId", account)));
        // Deleting a rule removes its own tag mappings but leaves the other rule's mappings.
        assertEquals(List.of(), ruleTags(one));
        assertEquals(List.of(childTag), ruleTags(two));
    }

    private List<String> listed(Map<String, Object> filter) throws Exception {
        return JSON.parseObject(postAsAdmin(RULES + "/list/1/10", filter)).getJSONArray("listObject").stream()
                .map(r -> ((JSONObject) r).getString("id")).collect(Collectors.toList());
    }

    @Test
    void discoveryCreatesAPoolForEveryClusterNoPoolIsNamedAfter() throws Exception {
        String account = syncedAccountId();
        // Clears earlier cluster pools and any rule on this account and Datacenter, because only
        // one rule per account and data center can be saved.
        deleteClusterPools();
        jdbcTemplate.update("delete from vm_auto_resource_pool_rule where account_id = ? and data_center = 'Datacenter'", account);
        String existing = unique("pool");
        // A pool named Cluster-A already exists, so discovery must create a pool for Cluster-B
        // only.
        insert("resource_pool", Map.of("id", existing, "name", "Cluster-A", "account_id", account, "launch_configuration", "[]"));
        String org = organization(1);
        JSONObject rule = rule(account, "Datacenter", org);
        String id = rule.getString("id");
        postAsAdmin(RULES + "/save", rule);
        // Saved rules start enabled, so this call disables the rule before the first run.
        getAsAdmin(RULES + "/changeStatus/" + id);

        // the run over all rules skips a disabled one; the run of one rule does not
        getAsAdmin(RULES + "/execute/findClusters");
        assertEquals(List.of(), pools("Cluster-B"));
        getAsAdmin(RULES + "/execute/findClusters/" + id);
        assertEquals(List.of(existing), pools("Cluster-A"));
        // After the single-rule run, Cluster-A still has only the earlier pool and Cluster-B has
        // exactly one new pool.
        List<String> created = pools("Cluster-B");
        assertEquals(1, created.size());
        String pool = created.get(0);
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from resource_pool where id = ?", pool);
        assertEquals(account, row.get("account_id"));
        assertEquals(80, row.get("cpu_max_used_percentage"));
        JSONArray configuration = JSON.parseArray((String) row.get("launch_configuration"));
        assertEquals("Cluster-B", item(configuration, "cluster").getString("value"));
        // The new pool lists only Cluster-B's host and, of the rule's two networks, only
        // network-41.
        assertEquals(List.of("esxi-b1.local"), item(configuration, "hosts").getJSONArray("value"));
        assertEquals(List.of("network-41"), item(configuration, "network").getJSONArray("value"));
        assertEquals(List.of(childTag), jdbcTemplate.queryForList("select tag_key from resource_pool_tag_mapping where resource_pool_id = ?", String.class, pool));
        // The rule's organization grant becomes one permission of type ORGANIZATION on the pool.
        assertEquals(List.of(Map.of("source_id", org, "type", "ORGANIZATION")),
                jdbcTemplate.queryForList("select source_id, type from resource_pool_permission where resource_pool_id = ?", pool));
        // The network mapping stores cloud_network ids, found by the account id as
        // cloud_credential_id and by the network id network-41.
        assertEquals(jdbcTemplate.queryForList("select id from cloud_network where cloud_credential_id = ? and network_id = 'network-41'", String.class, account),
                jdbcTemplate.queryForList("select network_id from resource_pool_cloud_network_mapping where resource_pool_id = ?", String.class, pool));

        // enabled, the run over all rules creates the pools of both clusters once none is named after them
        getAsAdmin(RULES + "/changeStatus/" + id);
        // Deletes both pools, so the run over all rules, now with the rule enabled, has both
        // clusters to create.
        deleteClusterPools();
        getAsAdmin(RULES + "/execute/findClusters");
        assertEquals(1, pools("Cluster-B").size());
        List<String> clusterA = pools("Cluster-A");
        assertEquals(1, clusterA.size());
        JSONArray configurationA = JSON.parseArray(jdbcTemplate.queryForObject("select launch_configuration from resource_pool where id = ?", String.class, clusterA.get(0)));
        // Cluster-A's pool holds both of its hosts and both networks, unlike Cluster-B's pool.
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local"), item(configurationA, "hosts").getJSONArray("value"));
        assertEquals(List.of("network-41", "dvportgroup-42"), item(configurationA, "network").getJSONArray("value"));
    }

    private List<String> pools(String name) {
        return jdbcTemplate.queryForList("select id from resource_pool where name = ?", String.class, name);
    }
}
