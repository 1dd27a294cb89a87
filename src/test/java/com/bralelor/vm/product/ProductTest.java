/*
 * Checks the product catalogue through its HTTP endpoints as admin: creating and editing products
 * with their tags and groups, listing and filtering them, enabling, disabling and deleting them,
 * maintaining product tags, and the launch forms and drop-down values a cloud plugin serves for a
 * synced account. Forms are JSON arrays of name/value items built with item and cluster and posted
 * under launchConfiguration by postForm, while names reduces any option list to its name fields.
 * Tag and group rows are inserted straight into the database with random ids, and results are read
 * back from the responses or with jdbcTemplate. The cache test reaches into RedisMessageMap to
 * seed cached drop-down values by key and to age them.
 */
package com.bralelor.vm.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.redis.map.RedisMessageMap;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Products of the service catalog and the launch forms the cloud plugin builds for them. */
class ProductTest extends VmTestSupport {
    /**
     * The plugin id, passed both as a product's platform and in the plugin URLs.
     */
    private static final String VSPHERE = "bralelor-vsphere-plugin";

    /**
     * Used to read the cached drop-down lists and to seed them directly.
     */
    @Autowired
    private RedisMessageMap redisMessageMap;

    /**
     * Appends one name/value entry and returns the same array, so calls can nest. For example,
     * item(item(a, "x", 1), "y", 2) leaves x before y.
     */
    private static JSONArray item(JSONArray items, String name, Object value) {
        items.add(new JSONObject().fluentPut("name", name).fluentPut("value", value));
        return items;
    }

    /** The cluster item as the form holds it: with the options getClusters gave (Cluster-A runs vSphere DRS). */
    private static JSONArray cluster(JSONArray items, String name) {
        // Only Cluster-A carries vsphereDrs "true", and Cluster-B has no flag.
        items.add(new JSONObject().fluentPut("name", "cluster").fluentPut("value", name).fluentPut("optionList", List.of(
                new JSONObject().fluentPut("name", "Cluster-A").fluentPut("vsphereDrs", "true"), new JSONObject().fluentPut("name", "Cluster-B"))));
        return items;
    }

    private String addProduct(JSONObject product) throws Exception {
        // Returns the id field of the created product, read from the JSON response.
        return JSON.parseObject(postAsAdmin("/product/add", product.toJSONString())).getString("id");
    }

    private String productTag() {
        String tagKey = unique("ptag");
        // The row id is random, and the tag_key is returned because products link to tags by key.
        jdbcTemplate.update("insert into product_tag (id, tag_key, tag_alias) values (?, ?, ?)", UUID.randomUUID().toString(), tagKey, "alias " + tagKey);
        return tagKey;
    }

    private String productGroup() {
        String id = UUID.randomUUID().toString();
        // Groups are created with the WHITELIST permission mode, and products link to them by this
        // id.
        jdbcTemplate.update("insert into product_group (id, name, permission_mode) values (?, ?, 'WHITELIST')", id, unique("group"));
        return id;
    }

    private String status(String productId) {
        return jdbcTemplate.queryForObject("select status from product where id = ?", String.class, productId);
    }

    @Test
    void createAndEditProduct() throws Exception {
        String tagKey = productTag();
        String groupId = productGroup();
        // The nested item calls give changePasswordPolicy, sfLoginPassword and cpuCount in that
        // order. The dontChange policy is what keeps the password out of the stored form, as
        // checked below.
        JSONArray launch = item(item(item(new JSONArray(), "changePasswordPolicy", "dontChange"), "sfLoginPassword", "secret-1"), "cpuCount", 2);
        String name = unique("product");
        String id = addProduct(new JSONObject().fluentPut("name", name).fluentPut("platform", VSPHERE).fluentPut("type", "CLUSTER")
                .fluentPut("launchConfiguration", launch.toJSONString()).fluentPut("extendData", "{\"vm_os\":\"CentOS\"}")
                .fluentPut("productGroupIds", List.of(groupId)).fluentPut("tags", List.of(tagKey)));

        // A new product starts out DISABLED.
        assertEquals("DISABLED", status(id));
        String stored = jdbcTemplate.queryForObject("select launch_configuration from product where id = ?", String.class, id);
        assertFalse(stored.contains("sfLoginPassword"), "a password that is not to be changed is not stored");
        assertTrue(stored.contains("cpuCount"));
        assertEquals(List.of(groupId), jdbcTemplate.queryForList("select product_group_id from product_permission where product_id = ?", String.class, id));
        assertEquals(List.of(tagKey), jdbcTemplate.queryForList("select tag_key from product_tag_mapping where product_id = ?", String.class, id));

        // an edit writes the fields it is given, and replaces the tag links when tags are given
        String renamed = unique("renamed");
        // The edit sends only name and an empty tags list. Type, platform, status and the form
        // stay the same, the tag links are removed, and the group link, which is not sent, stays.
        postAsAdmin("/product/update", new JSONObject().fluentPut("id", id).fluentPut("name", renamed).fluentPut("tags", List.of()).toJSONString());
        assertEquals(List.of(renamed, "CLUSTER", VSPHERE, "DISABLED"), jdbcTemplate.queryForList(
                "select name, type, platform, status from product where id = ?", id).get(0).values().stream().map(String::valueOf).toList());
        assertTrue(jdbcTemplate.queryForObject("select launch_configuration from product where id = ?", String.class, id).contains("cpuCount"));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_tag_mapping where product_id = ?", Integer.class, id));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from product_permission where product_id = ?", Integer.class, id));

        // an unknown group refuses the whole edit
        String message = failure(() -> postAsAdmin("/product/update", new JSONObject().fluentPut("id", id).fluentPut("name", "never")
                .fluentPut("productGroupIds", List.of("no-such-group")).toJSONString()));
        assertTrue(message.contains("no-such-group"), message);
        assertEquals(renamed, jdbcTemplate.queryForObject("select name from product where id = ?", String.class, id));
        assertEquals(List.of(groupId), jdbcTemplate.queryForList("select product_group_id from product_permission where product_id = ?", String.class, id));
    }

    @Test
    void browseProducts() throws Exception {
        String tagKey = productTag();
        String name = unique("browse");
        // Only this first product gets a tag and OS data. The third is typed CLUSTER, and the
        // filter below shows the other two are STANDARD.
        String enabled = addProduct(new JSONObject().fluentPut("name", name + "-on").fluentPut("platform", VSPHERE).fluentPut("tags", List.of(tagKey))
                .fluentPut("extendData", "{\"vm_os\":\"CentOS\",\"vm_os_version\":\"7.9\"}"));
        String disabled = addProduct(new JSONObject().fluentPut("name", name + "-off").fluentPut("platform", VSPHERE));
        String cluster = addProduct(new JSONObject().fluentPut("name", name + "-cluster").fluentPut("type", "CLUSTER"));
        getAsAdmin("/product/enable/" + enabled);
        getAsAdmin("/product/enable/" + cluster);

        // Filtering by name and STANDARD finds both standard products, enabled or not, so
        // itemCount is 2 and the cluster product is left out.
        JSONObject page = JSON.parseObject(postAsAdmin("/product/list/1/10", new JSONObject().fluentPut("name", name).fluentPut("type", "STANDARD")));
        assertEquals(2, page.getIntValue("itemCount"));
        JSONArray listed = page.getJSONArray("listObject");
        // The listing order is not fixed, so the enabled product is picked by id from the first
        // two entries.
        JSONObject first = listed.getJSONObject(listed.getJSONObject(0).getString("id").equals(enabled) ? 0 : 1);
        assertEquals(tagKey, first.getJSONArray("tags").getJSONObject(0).getString("tagKey"));
        // A page size of 1 returns a single entry even though three products match the name.
        assertEquals(1, JSON.parseObject(postAsAdmin("/product/list/1/1", new JSONObject().fluentPut("name", name))).getJSONArray("listObject").size());

        // list/all leaves out the disabled product, contains/disabled keeps it, and standard keeps
        // both standard products but not the cluster product. Ids are sorted on both sides so the
        // order does not matter.
        assertEquals(List.of(enabled, cluster).stream().sorted().toList(), ids(getAsAdmin("/product/list/all"), name));
        String withDisabled = getAsAdmin("/product/list/all/contains/disabled");
        assertEquals(List.of(enabled, disabled, cluster).stream().sorted().toList(), ids(withDisabled, name));
        assertTrue(JSON.parseArray(withDisabled).stream().map(p -> (JSONObject) p).anyMatch(p -> enabled.equals(p.getString("id"))
                && tagKey.equals(p.getJSONArray("tags").getJSONObject(0).getString("tagKey"))));
        assertEquals(List.of(enabled, disabled).stream().sorted().toList(), ids(getAsAdmin("/product/list/all/standard"), name));
        assertEquals(name + "-on", JSON.parseObject(getAsAdmin("/product/get/" + enabled)).getString("name"));

        // the catalog view adds the middleware that fits the product's OS and version
        String middleware = UUID.randomUUID().toString();
        // The middleware lists the versions 7.6 and 7.9, so it fits the product's CentOS 7.9.
        jdbcTemplate.update("insert into middleware (id, name, type, os, os_version) values (?, ?, 'STANDARD', 'CentOS', '7.6,7.9')", middleware, unique("mw"));
        JSONObject catalog = JSON.parseObject(getAsAdmin("/product/get/catalog/" + enabled));
        assertEquals(name + "-on", catalog.getString("name"));
        assertTrue(catalog.getJSONArray("middlewareList").stream().anyMatch(m -> middleware.equals(((JSONObject) m).getString("id"))));
    }

    /**
     * Keeps only this test's products by name prefix, because the lists hold every product in the
     * database, and returns their ids sorted.
     */
    private static List<String> ids(String products, String namePrefix) {
        return JSON.parseArray(products).stream().map(p -> (JSONObject) p).filter(p -> p.getString("name").startsWith(namePrefix))
                .map(p -> p.getString("id")).sorted().toList();
    }

    @Test
    void publishWithdrawAndDeleteProduct() throws Exception {
        String tagKey = productTag();
        String groupId = productGroup();
        String id = addProduct(new JSONObject().fluentPut("name", unique("lifecycle")).fluentPut("productGroupIds", List.of(groupId)).fluentPut("tags", List.of(tagKey)));
        getAsAdmin("/product/enable/" + id);
        assertEquals("ENABLED", status(id));
        getAsAdmin("/product/disable/" + id);
        assertEquals("DISABLED", status(id));

        // The delete marks the row DELETED rather than removing it, and it also drops the
        // product's group and tag links, so the product no longer shows even among disabled
        // products.
        getAsAdmin("/product/delete/" + id);
        assertEquals("DELETED", status(id));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_permission where product_id = ?", Integer.class, id));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_tag_mapping where product_id = ?", Integer.class, id));
        assertFalse(getAsAdmin("/product/list/all/contains/disabled").contains(id));
    }

    @Test
    void maintainProductTags() throws Exception {
        String tagKey = unique("ptag");
        // Saving without an id creates the tag, and saving again with the returned id updates its
        // alias in place.
        String id = JSON.parseObject(postAsAdmin("/product/tag/save", new JSONObject().fluentPut("tagKey", tagKey).fluentPut("tagAlias", "first"))).getString("id");
        assertEquals("first", jdbcTemplate.queryForObject("select tag_alias from product_tag where id = ?", String.class, id));
        postAsAdmin("/product/tag/save", new JSONObject().fluentPut("id", id).fluentPut("tagKey", tagKey).fluentPut("tagAlias", "second"));
        assertEquals("second", jdbcTemplate.queryForObject("select tag_alias from product_tag where id = ?", String.class, id));

        String product = addProduct(new JSONObject().fluentPut("name", unique("tagged")).fluentPut("tags", List.of(tagKey)));
        // Tags are deleted by key, and the delete also removes their links to products.
        getAsAdmin("/product/tag/delete/" + tagKey);
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_tag where tag_key = ?", Integer.class, tagKey));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from product_tag_mapping where product_id = ?", Integer.class, product));
    }

    // ---------------------------------------------------------------- launch forms

    @Test
    void launchFormOfThePluginAndOfTheAccount() throws Exception {
        // The plugin's vm form template starts with regionId.
        JSONArray template = JSON.parseArray(getAsAdmin("/product/launch/configuration/plugin/" + VSPHERE + "/vm"));
        assertEquals("regionId", template.getJSONObject(0).getString("name"));
        String accountId = syncedAccountId();
        // An account's form is the same template as the form of its plugin.
        assertEquals(template, JSON.parseArray(getAsAdmin("/product/launch/configuration/account/" + accountId + "/vm")));

        // a plugin call by name: the credential comes from the form, as the URL names no account
        JSONArray form = item(new JSONArray(), "credential", VSPHERE_CREDENTIAL);
        // getRegions is allowed to fill a drop-down, so it runs with the credential from the form
        // and returns Datacenter.
        assertEquals(List.of("Datacenter"), names(postForm("/product/launch/configuration/plugin/" + VSPHERE + "/getRegions", form)));
        // a plugin method that fills no drop-down is not run
        String refused = failure(() -> postForm("/product/launch/configuration/plugin/" + VSPHERE + "/createResource", form));
        // The refusal message names the method that was refused.
        assertTrue(refused.contains("createResource"), refused);
    }

    /** The drop-down values of an account: hosts, datastores and networks from the synced tables, the rest from the plugin. */
    @Test
    void dropDownValuesOfAnAccount() throws Exception {
        String accountId = syncedAccountId();
        String url = "/product/launch/configuration/account/" + accountId + "/";

        // Hosts are filtered by region and, when a cluster is given, by cluster. Cluster-A gives
        // its two hosts, and leaving out the cluster gives all three.
        JSONArray form = cluster(item(new JSONArray(), "regionId", "Datacenter"), "Cluster-A");
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local"), names(postForm(url + "getHosts", form)));
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local", "esxi-b1.local"), names(postForm(url + "getHosts", item(new JSONArray(), "regionId", "Datacenter"))));
        // only hosts that carry every chosen network
        assertEquals(List.of("esxi-a1.local", "esxi-a2.local"), names(postForm(url + "getHosts",
                item(item(new JSONArray(), "regionId", "Datacenter"), "network", List.of("network-41", "dvportgroup-42")))));
        // vSphere DRS picks the host itself
        assertEquals(List.of("only-a-flag"), names(postForm(url + "getHosts",
                item(cluster(new JSONArray(), "Cluster-A"), "drsType", "drs-flag"))));

        // Datastores and networks follow the chosen hosts: esxi-b1 sees only its local datastore
        // and only VM Network, while esxi-a1 also has VLAN-100.
        assertEquals(List.of("ds-b1-local"), names(postForm(url + "getDatastores", item(new JSONArray(), "hosts", List.of("esxi-b1.local")))));
        assertEquals(List.of("VLAN-100", "VM Network"), names(postForm(url + "getNetworks", item(new JSONArray(), "hosts", List.of("esxi-a1.local")))));
        assertEquals(List.of("VM Network"), names(postForm(url + "getNetworks", item(new JSONArray(), "hosts", List.of("esxi-b1.local")))));

        // cached in Redis
        assertEquals(List.of("Cluster-A", "Cluster-B"), names(postForm(url + "getClusters", item(new JSONArray(), "regionId", "Datacenter"))));
        // Asking a second time must return the same list as the first call, which filled the
        // cache.
        assertEquals(List.of("Cluster-A", "Cluster-B"), names(postForm(url + "getClusters", item(new JSONArray(), "regionId", "Datacenter"))));
        // a plugin method that fills no drop-down is not run, although the account's credential would be added
        String refused = failure(() -> postForm(url + "rebootResource", item(new JSONArray(), "resourceId", "no-such-machine")));
        // The refusal message names rebootResource, the method that was asked for.
        assertTrue(refused.contains("rebootResource"), refused);
    }

    /** Folders, regions, clusters and capacity are kept in Redis: a fresh entry is served, an hour-old one too while it is fetched anew. */
    @Test
    void dropDownValuesComeFromTheRedisCache() throws Exception {
        String accountId = syncedAccountId();
        String region = unique("region");
        String url = "/product/launch/configuration/account/" + accountId + "/getFolders";
        // The key is "vsphere" followed by the hex MD5 of the method name, the account id and the
        // region joined together, so each region gets its own entry.
        String key = "vsphere" + DigestUtils.md5DigestAsHex(("getFolders" + accountId + region).getBytes(StandardCharsets.UTF_8));
        List<String> folders = List.of("vm", "vm/Templates", "vm/Self-Service");
        // The region is new, so the first call has no cached entry and fetches from the plugin,
        // then the result is found stored under key.
        assertEquals(folders, names(postForm(url, item(new JSONArray(), "regionId", region))));
        assertEquals(folders, names(redisMessageMap.get(key).toString()));

        JSONArray cached = new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "cached"));
        // A different list is stored under key with its timestamp under key + "time", both
        // expiring after one minute, and a fresh timestamp means the stored list is served.
        redisMessageMap.put(key, cached, 1, TimeUnit.MINUTES);
        redisMessageMap.put(key + "time", System.currentTimeMillis(), 1, TimeUnit.MINUTES);
        assertEquals(List.of("cached"), names(postForm(url, item(new JSONArray(), "regionId", region))));
        // Moving the timestamp back by 3600001 ms, just over one hour, makes the entry old. The
        // old list is still returned, and the plugin's folders replace it in the background.
        redisMessageMap.put(key + "time", System.currentTimeMillis() - 3600001, 1, TimeUnit.MINUTES);
        assertEquals(List.of("cached"), names(postForm(url, item(new JSONArray(), "regionId", region))));
        await("the background refresh", () -> names(redisMessageMap.get(key).toString()).equals(folders));
    }

    /**
     * Wraps the form array in an object under launchConfiguration, the body the form endpoints
     * take.
     */
    private String postForm(String url, JSONArray form) throws Exception {
        return postAsAdmin(url, new JSONObject().fluentPut("launchConfiguration", form));
    }

    /**
     * Parses a JSON array of options and keeps each entry's name, in order.
     */
    private static List<String> names(String options) {
        return JSON.parseArray(options).stream().map(o -> ((JSONObject) o).getString("name")).toList();
    }

    @Test
    void validateLaunchConfigurationAndCustomizationSpecs() throws Exception {
        String accountId = syncedAccountId();
        // Cluster-B exists on the account, so this form passes and the response body is the text
        // true.
        JSONObject valid = new JSONObject().fluentPut("launchConfiguration", item(item(new JSONArray(), "cluster", "Cluster-B"), "cpuCount", 2));
        assertEquals("true", postAsAdmin("/product/launch/configuration/validate/USER/" + accountId, valid));
        JSONObject invalid = new JSONObject().fluentPut("launchConfiguration", item(new JSONArray(), "cluster", "Cluster-X"));
        // A cluster the account doesn't have fails validation, and the message names it.
        String message = failure(() -> postAsAdmin("/product/launch/configuration/validate/USER/" + accountId, invalid));
        assertTrue(message.contains("Cluster-X"), message);
        // An unknown account id also fails, with the id in the message.
        message = failure(() -> postAsAdmin("/product/launch/configuration/validate/USER/no-such-account", valid));
        assertTrue(message.contains("no-such-account"), message);

        // The account's customization specs are listed by name, linux-spec before windows-spec.
        assertEquals(List.of("linux-spec", "windows-spec"), names(getAsAdmin("/product/listCustomizationSpec/" + accountId)));
    }
}
