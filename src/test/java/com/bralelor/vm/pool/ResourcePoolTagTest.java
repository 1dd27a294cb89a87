/*
 * Exercises the /resource-pool-tag endpoints: adding, listing, updating and deleting tags, where
 * top-level tags are groups and child tags name their group as parent. It also covers the tree
 * views, the tags of a platform or a pool, validation of a product's tags against pool images, and
 * tag matching over the pools a user can see. Tags are created through addTag, which records each
 * id so that dropTags deletes them after every test. Pools, tag mappings and sessions come from
 * PoolTestSupport.
 */
package com.bralelor.vm.pool;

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
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The resource-pool tags (groups and their tags) and the pools they select. */
class ResourcePoolTagTest extends PoolTestSupport {

    /**
     * Ids of the tags this test created, in creation order.
     */
    private final List<String> tags = new ArrayList<>();

    @AfterEach
    void dropTags() {
        // Ids whose rows were already removed, for example children deleted with their group,
        // simply match no row.
        tags.forEach(id -> jdbcTemplate.update("delete from resource_pool_tag where id = ?", id));
    }

    /** POST /resource-pool-tag/add; the new tag's id. */
    private String addTag(String key, String value, String parent, Integer index) throws Exception {
        // Copied into a HashMap because Map.of is immutable and parent and index are optional;
        // null arguments are left out of the body.
        Map<String, Object> tag = new HashMap<>(Map.of("tagKey", key, "tagValue", value));
        if (parent != null) {
            tag.put("parent", parent);
        }
        if (index != null) {
            tag.put("index", index);
        }
        // The endpoint answers "1" on success. Key and value both carry run, so the lookup finds
        // this tag's single row.
        assertEquals("1", postAsAdmin("/resource-pool-tag/add", tag));
        String id = jdbcTemplate.queryForObject("select id from resource_pool_tag where tag_key = ? and tag_value = ?", String.class, key, value);
        tags.add(id);
        return id;
    }

    @Test
    void tagsAreAddedListedAndUpdated() throws Exception {
        // The group is given index 5 and the child none; the child's stored _index is then 0.
        String group = addTag("g-" + run, "Group " + run, null, 5);
        String child = addTag("c-" + run, "Child " + run, group, null);
        assertEquals(0, jdbcTemplate.queryForObject("select _index from resource_pool_tag where id = ?", Integer.class, child));

        String list = getAsAdmin("/resource-pool-tag/list");
        // The list is filtered to this test's ids, and the group comes before its child.
        List<String> mine = ids(list).stream().filter(tags::contains).collect(Collectors.toList());
        assertEquals(List.of(group, child), mine);
        // The twos/7 path answers exactly what the plain list does.
        assertEquals(list, postAsAdmin("/resource-pool-tag/list/twos/7", "{}"));

        // Only the value changes; the key and parent sent again stay as they were.
        postAsAdmin("/resource-pool-tag/update", Map.of("id", child, "tagKey", "c-" + run, "tagValue", "Renamed " + run, "parent", group));
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from resource_pool_tag where id = ?", child);
        assertEquals("Renamed " + run, row.get("tag_value"));
        assertEquals("c-" + run, row.get("tag_key"));
        assertEquals(group, row.get("parent"));
    }

    @Test
    void keysAndValuesMayNotRepeatAmongSiblings() throws Exception {
        String group = addTag("g-" + run, "Group " + run, null, null);
        // Expected message for a clash. Either a repeated key or a repeated value is refused,
        // first among top-level tags and then among one group's children.
        String duplicate = "标签键和名称不允许重复";
        assertEquals(duplicate, failure(() -> postAsAdmin("/resource-pool-tag/add", Map.of("tagKey", "g-" + run, "tagValue", "other " + run))));
        assertEquals(duplicate, failure(() -> postAsAdmin("/resource-pool-tag/add", Map.of("tagKey", "other-" + run, "tagValue", "Group " + run))));
        // saving a tag again under its own id is no clash
        assertEquals("1", postAsAdmin("/resource-pool-tag/update", Map.of("id", group, "tagKey", "g-" + run, "tagValue", "Group " + run)));

        addTag("c-" + run, "Child " + run, group, null);
        assertEquals(duplicate, failure(() -> postAsAdmin("/resource-pool-tag/add", Map.of("tagKey", "c-" + run, "tagValue", "other " + run, "parent", group))));
        assertEquals(duplicate, failure(() -> postAsAdmin("/resource-pool-tag/add", Map.of("tagKey", "other-" + run, "tagValue", "Child " + run, "parent", group))));
        // Only the first child was stored, so the refused adds wrote nothing.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from resource_pool_tag where parent = ?", Integer.class, group));
    }

    @Test
    void treeNestsTagsUnderTheirGroup() throws Exception {
        String group = addTag("g-" + run, "Group " + run, null, null);
        // Children with index 1 and 2 come back high first: a larger index sorts earlier in the
        // tree.
        String low = addTag("c1-" + run, "Low " + run, group, 1);
        String high = addTag("c2-" + run, "High " + run, group, 2);
        JSONObject node = JSON.parseArray(getAsAdmin("/resource-pool-tag/list/tree")).stream().map(JSONObject.class::cast)
                .filter(t -> t.getString("id").equals(group)).findFirst().orElseThrow();
        assertEquals(List.of(high, low), ids(node.getString("children")));
    }

    @Test
    void deletingAGroupDeletesItsTagsAndTheirPoolMappings() throws Exception {
        String group = addTag("g-" + run, "Group " + run, null, null);
        String child = addTag("c-" + run, "Child " + run, group, null);
        String pool = addPool("tagged-" + run, "network-41");
        // The pool is mapped to both the group and its child.
        mapTags(pool, group, child);
        getAsAdmin("/resource-pool-tag/delete/" + group);
        // Deleting an unknown id still answers without an error.
        getAsAdmin("/resource-pool-tag/delete/no-such-tag");
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from resource_pool_tag where id in (?, ?)", Integer.class, group, child));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from resource_pool_tag_mapping where resource_pool_id = ?", Integer.class, pool));
    }

    @Test
    void tagsOfAPlatformAreThoseMappedToItsPools() throws Exception {
        // used is mapped to a pool of the synced account, elsewhere only to a pool whose account
        // does not exist, and the pool is also mapped to a tag id that has no row.
        String group = addTag("g-" + run, "Group " + run, null, 1);
        String used = addTag("c1-" + run, "Used " + run, group, 0);
        String otherGroup = addTag("h-" + run, "Other " + run, null, 1);
        String elsewhere = addTag("c2-" + run, "Elsewhere " + run, otherGroup, 0);
        String pool = addPool("plat-" + run, "network-41");
        String foreign = addPool(pool("plat-foreign-" + run, "no-account-" + run, config(List.of(), "network-41")));
        mapTags(pool, used, "deleted-" + run);
        mapTags(foreign, elsewhere);

        // A platform lists the tags of its pools together with their groups. Tags reached only
        // through a pool of an unknown account, and mapped ids without a row, are left out. An
        // unknown platform gets an empty list.
        List<String> platformTags = ids(getAsAdmin("/resource-pool-tag/list/" + VSPHERE));
        assertTrue(platformTags.containsAll(List.of(group, used)));
        assertFalse(platformTags.contains(elsewhere) || platformTags.contains(otherGroup) || platformTags.contains("deleted-" + run));
        assertEquals(List.of(), ids(getAsAdmin("/resource-pool-tag/list/bralelor-other-plugin")));
    }

    @Test
    void tagsOfAPoolFormATwoLevelTree() throws Exception {
        // Children a and c sit under first and b under second. The pool is mapped to a, to the
        // group first itself, to an id with no row, and to b and c.
        String first = addTag("g1-" + run, "First " + run, null, null);
        String second = addTag("g2-" + run, "Second " + run, null, null);
        String a = addTag("a-" + run, "A " + run, first, null);
        String b = addTag("b-" + run, "B " + run, second, null);
        String c = addTag("c-" + run, "C " + run, first, null);
        String pool = addPool("tree-" + run, "network-41");
        mapTags(pool, a, first, "unknown-" + run, b, c);

        JSONArray tree = JSON.parseArray(getAsAdmin("/resource-pool-tag/mapping/list/" + pool));
        // Groups come in creation order. first is checked because it is mapped directly, the
        // unknown id is ignored, and each group lists its own children.
        assertEquals(List.of(first, second), ids(tree.toJSONString()));
        assertTrue(tree.getJSONObject(0).getBoolean("checked"));
        assertEquals(List.of(a, c), ids(tree.getJSONObject(0).getString("children")));
        assertEquals(List.of(b), ids(tree.getJSONObject(1).getString("children")));
        assertTrue(tree.getJSONObject(1).getJSONArray("children").getJSONObject(0).getBoolean("checked"));
    }

    @Test
    void validationWantsAPoolForTheTagsWithAnImageOfTheProductsOs() throws Exception {
        String tag = "t-" + run, os = "os-" + run;
        String pool = addPool("valid-" + run, "network-41");
        mapTags(pool, tag);
        // Item 0's value is set to Nowhere; for the chosen pool that value shows up as the region
        // in the error message.
        JSONArray elsewhere = config(List.of("esxi-a1.local"), "network-41");
        elsewhere.getJSONObject(0).put("value", "Nowhere");
        String chosen = addPool(pool("chosen-" + run, syncedAccountId(), elsewhere));
        // The image vm-101 of the synced account is given OS os, version 1, and a dictionary entry
        // whose value "OS run" appears in the messages.
        String image = jdbcTemplate.queryForObject("select id from cloud_image where account_id = ? and image_id = 'vm-101'", String.class, syncedAccountId());
        jdbcTemplate.update("insert into vm_cloud_image (id, cloud_image_id, os, os_version, available) values (?, ?, ?, '1', 1)", "vci-" + run, image, os);
        jdbcTemplate.update("insert into dictionary (id, category, dictionary_key, dictionary_value) values (?, 'vm_os', ?, ?)", "dict-" + run, os, "OS " + run);
        try {
            String url = "/resource-pool-tag/validate/tags";
            // An empty answer means the tag's pool has an image for version 1. Asking for version
            // 2 fails with a message naming the pool, the account, the region and the OS with that
            // version.
            assertEquals("", postAsAdmin(url, product(os, "1", tagItem(tag))));
            assertEquals("当前标签匹配的资源池 valid-" + run + "[云账号: vCenter, 区域: Datacenter] 中未找到 OS " + run + " 2 镜像",
                    failure(() -> postAsAdmin(url, product(os, "2", tagItem(tag)))));
            // An unknown tag fails with a message naming it, and a tag item without a value fails
            // with its own message.
            assertEquals("标签：none-" + run + " 没有对应的资源池", failure(() -> postAsAdmin(url, product(os, "1", tagItem("none-" + run)))));
            assertEquals("未指定资源池标签", failure(() -> postAsAdmin(url, product(os, "1", tagItem(null)))));
            // pools chosen in the form (open to the user's workspace) are validated instead of the tag's pools
            JSONObject selected = JSON.parseObject("{\"name\":\"selectResourcePoolIds\",\"resourcePools\":[{\"id\":\"" + chosen + "\"}]}");
            MockHttpSession user = userInNewWorkspace("valid-ws-" + run, "valid-org-" + run);
            try {
                // Only the message prefix is checked, through the exception's cause, because the
                // failure helper compares whole messages.
                postAs(user, url, product(os, "1", tagItem(tag), selected));
                fail("the chosen pool has no image");
            } catch (Exception e) {
                assertTrue(e.getCause().getMessage().startsWith("当前标签匹配的资源池 chosen-" + run + "[云账号: vCenter, 区域: Nowhere]"));
            }
        } finally {
            jdbcTemplate.update("delete from vm_cloud_image where id = ?", "vci-" + run);
            jdbcTemplate.update("delete from dictionary where id = ?", "dict-" + run);
        }
    }

    /**
     * A form item flagged resourcePoolTag whose value is the given tag.
     */
    private static JSONObject tagItem(String tag) {
        JSONObject item = new JSONObject();
        item.put("name", "group");
        item.put("resourcePoolTag", true);
        item.put("value", tag);
        return item;
    }

    /**
     * The launch configuration is sent as a JSON string nested inside the product JSON, and
     * extendData carries the OS and version to validate.
     */
    private static String product(String os, String version, JSONObject... items) {
        JSONObject product = new JSONObject();
        product.put("platform", VSPHERE);
        product.put("launchConfiguration", JSON.toJSONString(List.of(items)));
        product.put("extendData", Map.of("vm_os", os, "vm_os_version", version));
        return product.toJSONString();
    }

    @Test
    void matchingOffersTheTagsOfVisiblePoolsCarryingTheChosenTags() throws Exception {
        // All three pools carry chosen plus one other tag. openPool has no grant, grantedPool is
        // granted to the user's workspace, and hiddenPool to default-workspace.
        String group = addTag("g-" + run, "Group " + run, null, null);
        String chosen = addTag("c1-" + run, "Chosen " + run, group, null);
        String open = addTag("c2-" + run, "Open " + run, group, null);
        String granted = addTag("c3-" + run, "Granted " + run, group, null);
        String hidden = addTag("c4-" + run, "Hidden " + run, group, null);
        MockHttpSession user = userInNewWorkspace("match-ws-" + run, "match-org-" + run);
        String openPool = addPool("m-open-" + run, "network-41");
        String grantedPool = addPool("m-granted-" + run, "network-41");
        String hiddenPool = addPool("m-hidden-" + run, "network-41");
        mapTags(openPool, chosen, open);
        mapTags(grantedPool, chosen, granted);
        mapTags(hiddenPool, chosen, hidden);
        grant(grantedPool, "match-ws-" + run, "WORKSPACE");
        grant(hiddenPool, "default-workspace", "WORKSPACE");

        String url = "/resource-pool-tag/match/" + VSPHERE;
        // Matching chosen for the user gives the tags of the open and granted pools and their
        // group, but not hidden, because hiddenPool is not visible to that workspace.
        assertEquals(Set.of(group, chosen, open, granted), Set.copyOf(ids(postAs(user, url, List.of(chosen)))));
        // With no tags chosen the answer also includes hidden.
        assertTrue(ids(postAs(user, url, List.of())).containsAll(List.of(group, chosen, open, granted, hidden)));
    }
}
