/*
 * Checks the tag endpoints against tags, values, mappings and product tags inserted directly with
 * JDBC. Keys come from unique(), so rows left by other runs never match a test's lookups. byKey
 * picks one tag out of a returned list, or null when the tag is absent. Mapping lists are posted
 * to the save endpoints and then read back from tag_mapping.
 */
package com.bralelor.vm.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The platform's tags as the VM module shows them and the tags put on resources. */
class TagTest extends VmTestSupport {

    /**
     * Inserts a tag with the given type and enabled flag and returns its key, which every lookup
     * in these tests goes by.
     */
    private String tag(String type, boolean enabled) {
        String key = unique("tag");
        jdbcTemplate.update("insert into tag (tag_key, tag_alias, tag_type, enable) values (?, ?, ?, ?)", key, "alias " + key, type, enabled);
        return key;
    }

    private String value(String tagKey, String value) {
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into tag_value (id, tag_key, tag_value) values (?, ?, ?)", id, tagKey, value);
        return id;
    }

    /**
     * Returns null when the key is absent, which the checks use to prove a tag was filtered out.
     */
    private static JSONObject byKey(String tags, String key) {
        return JSON.parseArray(tags).stream().map(t -> (JSONObject) t).filter(t -> key.equals(t.getString("tagKey"))).findFirst().orElse(null);
    }

    @Test
    void listTags() throws Exception {
        String custom = tag("CUSTOM", true);
        String system = tag("SYSTEM", true);
        String disabled = tag("CUSTOM", false);
        String v1 = value(custom, "v1");
        String v2 = value(custom, "v2");

        JSONObject withValues = byKey(getAsAdmin("/tag/listAll"), custom);
        assertEquals(List.of(v1, v2).stream().sorted().toList(), withValues.getJSONArray("tagValues").stream()
                .map(v -> ((JSONObject) v).getString("id")).sorted().toList());
        // A tag without values still carries an empty tagValues array.
        assertEquals(0, byKey(getAsAdmin("/tag/listAll"), system).getJSONArray("tagValues").size());

        // This list keeps only enabled tags, whatever their type.
        String enabled = getAsAdmin("/tag/listAllTags");
        assertTrue(byKey(enabled, custom) != null && byKey(enabled, system) != null);
        assertEquals(null, byKey(enabled, disabled));

        // This list keeps only CUSTOM tags, including disabled ones, and never SYSTEM tags.
        String editable = getAsAdmin("/tag/listAll/editable");
        assertTrue(byKey(editable, custom) != null && byKey(editable, disabled) != null);
        assertEquals(null, byKey(editable, system));
    }

    /** One list both saves and deletes: entries whose resourceType is "DELETE" are removed. */
    @Test
    void saveAndDeleteTagMappings() throws Exception {
        String tagKey = tag("CUSTOM", true);
        String v1 = value(tagKey, "v1");
        String v2 = value(tagKey, "v2");
        String server1 = unique("server");
        String server2 = unique("server");
        postAsAdmin("/tag/mapping/save", List.of(mapping(server1, "VIRTUALMACHINE", tagKey, v1), mapping(server2, "VIRTUALMACHINE", tagKey, v1)));
        assertEquals(List.of(v1), valuesOf(server1));

        // Mapping server1 to v2 replaces its v1. The lower-case "delete" still removes server2's
        // mapping, so the type is matched regardless of case.
        postAsAdmin("/tag/mapping/save", List.of(mapping(server1, "VIRTUALMACHINE", tagKey, v2), mapping(server2, "delete", tagKey, v1)));
        assertEquals(List.of(v2), valuesOf(server1), "a resource holds one value per tag");
        assertEquals(List.of(), valuesOf(server2));

        // A DELETE entry needs no value id to remove the resource's mapping.
        postAsAdmin("/tag/mapping/saveTags", List.of(mapping(server2, "VIRTUALMACHINE", tagKey, v2), mapping(server1, "DELETE", tagKey, null)));
        assertEquals(List.of(v2), valuesOf(server2));
        assertEquals(List.of(), valuesOf(server1));
        // An empty list removes nothing.
        postAsAdmin("/tag/mapping/save", List.of());
        assertEquals(List.of(v2), valuesOf(server2));

        JSONArray listed = JSON.parseArray(postAsAdmin("/tag/mapping/list", Map.of("tagValueId", v2)));
        assertEquals(1, listed.size());
        assertEquals(List.of(server2, "VIRTUALMACHINE", tagKey), List.of(listed.getJSONObject(0).getString("resourceId"),
                listed.getJSONObject(0).getString("resourceType"), listed.getJSONObject(0).getString("tagKey")));
        // server1 lost its last mapping above, so filtering by it finds nothing.
        assertEquals(0, JSON.parseArray(postAsAdmin("/tag/mapping/list", Map.of("resourceId", server1))).size());
    }

    /**
     * tagValueId may be null, which only DELETE entries use here.
     */
    private static JSONObject mapping(String resourceId, String resourceType, String tagKey, String tagValueId) {
        return new JSONObject().fluentPut("resourceId", resourceId).fluentPut("resourceType", resourceType).fluentPut("tagKey", tagKey).fluentPut("tagValueId", tagValueId);
    }

    private List<String> valuesOf(String resourceId) {
        return jdbcTemplate.queryForList("select tag_value_id from tag_mapping where resource_id = ?", String.class, resourceId);
    }

    @Test
    void listProductTags() throws Exception {
        // The "zy-" and "zz-" prefixes fix the order of the two keys whatever unique() adds.
        // Because b is inserted first, insertion order would put b before a.
        String b = unique("zz-ptag");
        String a = unique("zy-ptag");
        jdbcTemplate.update("insert into product_tag (id, tag_key, tag_alias) values (?, ?, 'b'), (?, ?, 'a')", UUID.randomUUID().toString(), b, UUID.randomUUID().toString(), a);
        List<String> keys = JSON.parseArray(getAsAdmin("/tag/product/list")).stream().map(t -> ((JSONObject) t).getString("tagKey")).toList();
        assertTrue(keys.indexOf(a) >= 0 && keys.indexOf(a) < keys.indexOf(b), "ordered by key");
    }
}
