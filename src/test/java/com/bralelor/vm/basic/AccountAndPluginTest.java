/*
 * Checks the admin endpoints that list plugins, platforms and cloud accounts, and shows that they
 * cover only infrastructure plugins whatever the account status. Setup adds rows that differ only
 * in plugin type and status, so each assertion isolates one of these filters. The synced vSphere
 * account is shared and never removed; only the rows added here are deleted after each test.
 * Responses are parsed with fastjson and compared by key, id or name.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cloud platforms and plugins to choose from; cloud accounts, all or of one plugin. */
class AccountAndPluginTest extends BasicTestSupport {
    /**
     * The synced account's plugin name, used as the plugin key in responses and as the path
     * segment of the per-plugin account list.
     */
    private static final String VSPHERE = "bralelor-vsphere-plugin";

    private String vsphereAccount;
    private String secondVsphereAccount;
    private String invalidPlugin;
    private String invalidAccount;
    private String containerPlugin;
    private String containerAccount;

    /** Besides the synced vSphere account: a second valid vSphere account, an invalid account of another infrastructure
     * plugin, and a valid account of a container plugin. */
    @BeforeEach
    void accounts() throws Exception {
        vsphereAccount = syncedAccountId();
        // One unique suffix names every added row, so the expected platform name can be rebuilt
        // from the plugin id later.
        String id = unique();
        secondVsphereAccount = "acc-vs-" + id;
        invalidPlugin = "plugin-infra-" + id;
        invalidAccount = "acc-infra-" + id;
        containerPlugin = "plugin-k8s-" + id;
        containerAccount = "acc-k8s-" + id;
        insert("plugin", Map.of("id", invalidPlugin, "name", invalidPlugin, "plugin_type", "infrastructure", "icon", "infra.png", "description", "Infra " + id));
        insert("plugin", Map.of("id", containerPlugin, "name", containerPlugin, "plugin_type", "container", "icon", "k8s.png", "description", "K8s " + id));
        account(secondVsphereAccount, VSPHERE, "VALID");
        account(invalidAccount, invalidPlugin, "INVALID");
        account(containerAccount, containerPlugin, "VALID");
    }

    /**
     * Every account is written with sync_status success and an empty credential, so only the
     * plugin and the status vary.
     */
    private void account(String id, String plugin, String status) {
        insert("cloud_account", Map.of("id", id, "name", "name-" + id, "plugin_name", plugin, "credential", "{}", "status", status, "sync_status", "success"));
    }

    @AfterEach
    void removeAccounts() {
        // The synced account is left out because it belongs to the shared setup; the plugins are
        // removed after their accounts.
        for (String id : List.of(secondVsphereAccount, invalidAccount, containerAccount)) {
            jdbcTemplate.update("delete from cloud_account where id = ?", id);
        }
        jdbcTemplate.update("delete from plugin where id in (?, ?)", invalidPlugin, containerPlugin);
    }

    @Test
    void pluginListNamesEachPluginOfValidInfrastructureAccountsOnce() throws Exception {
        JSONArray plugins = JSON.parseArray(getAsAdmin("/account/plugin/list"));
        // Two valid vSphere accounts exist, yet the plugin must appear in the list only once.
        List<JSONObject> vsphere = plugins.toJavaList(JSONObject.class).stream().filter(p -> VSPHERE.equals(p.getString("key"))).collect(Collectors.toList());
        assertEquals(1, vsphere.size(), plugins.toJSONString());
        assertEquals("VMware vSphere", vsphere.get(0).getString("platform"));
        // The plugin label is "云插件: " followed by the platform name.
        assertEquals("云插件: VMware vSphere", vsphere.get(0).getString("plugin"));
        // The invalid plugin is left out because its only account is INVALID, and the container
        // plugin because of its type.
        assertTrue(plugins.stream().map(p -> ((JSONObject) p).getString("key")).noneMatch(k -> k.equals(invalidPlugin) || k.equals(containerPlugin)),
                plugins.toJSONString());

        // the platforms of all infrastructure accounts, whatever their status: one per plugin description
        JSONArray platforms = JSON.parseArray(getAsAdmin("/account/list/platform/all"));
        List<JSONObject> all = platforms.toJavaList(JSONObject.class);
        assertEquals(1, all.stream().filter(p -> "VMware vSphere".equals(p.getString("name"))).count());
        JSONObject infra = all.stream().filter(p -> invalidPlugin.equals(p.getString("id"))).findFirst().orElseThrow();
        // The platform name comes from the plugin's description, "Infra " plus the suffix, which
        // is recovered by stripping "plugin-infra-" from the plugin id.
        assertEquals("Infra " + invalidPlugin.substring("plugin-infra-".length()), infra.getString("name"));
        assertEquals("infra.png", infra.getString("icon"));
        // Unlike the plugin list, the platform list includes the INVALID account's plugin but
        // still not the container plugin.
        assertTrue(all.stream().noneMatch(p -> containerPlugin.equals(p.getString("id"))));
    }

    @Test
    void accountListsHoldInfrastructureAccountsOfAnyStatus() throws Exception {
        List<String> all = ids(getAsAdmin("/account/list/all"));
        assertTrue(all.containsAll(List.of(vsphereAccount, secondVsphereAccount, invalidAccount)), all.toString());
        // The container account is VALID yet absent, so these lists filter by plugin type, not by
        // status.
        assertTrue(!all.contains(containerAccount), all.toString());

        // The per-plugin list for the new infrastructure plugin holds exactly its one account,
        // even though that account is INVALID.
        assertEquals(List.of(invalidAccount), ids(getAsAdmin("/account/list/all/" + invalidPlugin)));
        List<String> vsphere = ids(getAsAdmin("/account/list/all/" + VSPHERE));
        assertTrue(vsphere.containsAll(List.of(vsphereAccount, secondVsphereAccount)) && !vsphere.contains(invalidAccount), vsphere.toString());
        // The container plugin gives an empty list although it has a valid account.
        assertEquals(List.of(), ids(getAsAdmin("/account/list/all/" + containerPlugin)));
    }

}
