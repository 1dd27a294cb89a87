/*
 * Checks the dictionary endpoints against entries inserted before each test: an OS and a
 * middleware under fresh keys. Their versions are separate rows in the version categories that
 * share the parent's dictionary_key. Flat lists are read through entries and filtered by key,
 * which ignores every other test's rows; tree endpoints are read through tree and versions.
 * cleanUp deletes every row under either key, parents and versions alike.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OS and OS-version dictionaries; middleware and middleware-version dictionaries. */
class DictionaryTest extends BasicTestSupport {
    /**
     * Fresh keys used as dictionary_key both for the parent row and for its version rows.
     */
    private String os;
    private String middleware;

    /** An OS with two versions and a middleware with one; a version carries the key of what it is a version of. */
    @BeforeEach
    void entries() {
        os = unique("os");
        middleware = unique("mw");
        entry("vm_os", os, "OS " + os);
        entry("vm_os_version", os, "7");
        entry("vm_os_version", os, "8");
        entry("vm_middleware", middleware, "MW " + middleware);
        entry("vm_middleware_version", middleware, "5.7");
    }

    private void entry(String category, String key, String value) {
        // Each row gets its own id, so a parent and its versions can share one key.
        insert("dictionary", Map.of("id", unique("dict"), "category", category, "dictionary_key", key, "dictionary_value", value));
    }

    @AfterEach
    void cleanUp() {
        // Rows are deleted by key because their generated ids are never kept.
        jdbcTemplate.update("delete from dictionary where dictionary_key in (?, ?)", os, middleware);
    }

    /** The category and value of the entries of the list that carry the key. */
    private static Set<String> entries(String body, String key) {
        // Each entry becomes "category:value", e.g. "vm_os_version:7". A Set makes the check
        // ignore order and merges duplicates.
        return JSON.parseArray(body).stream().map(d -> (JSONObject) d).filter(d -> key.equals(d.getString("dictionaryKey")))
                .map(d -> d.getString("category") + ":" + d.getString("dictionaryValue")).collect(Collectors.toSet());
    }

    private static JSONObject tree(String body, String key) {
        // The first node with the key; orElseThrow fails the test when the tree lacks it.
        return JSON.parseArray(body).stream().map(d -> (JSONObject) d).filter(d -> key.equals(d.getString("dictionaryKey"))).findFirst().orElseThrow();
    }

    private static Set<String> versions(JSONObject node) {
        return node.getJSONArray("versionList").stream().map(v -> ((JSONObject) v).getString("dictionaryValue")).collect(Collectors.toSet());
    }

    @Test
    void osDictionariesListOperatingSystemsAndTheirVersions() throws Exception {
        assertEquals(Set.of("vm_os:OS " + os), entries(getAsAdmin("/dictionary/list/vm_os"), os));
        assertEquals(Set.of("vm_os_version:7", "vm_os_version:8"), entries(getAsAdmin("/dictionary/list/vm_os_version"), os));
        JSONObject node = tree(getAsAdmin("/dictionary/os/list"), os);
        assertEquals("OS " + os, node.getString("dictionaryValue"));
        assertEquals(Set.of("7", "8"), versions(node));
        // The OS tree must not contain the middleware's key.
        assertTrue(JSON.parseArray(getAsAdmin("/dictionary/os/list")).stream().noneMatch(d -> middleware.equals(((JSONObject) d).getString("dictionaryKey"))));
    }

    @Test
    void middlewareDictionariesListMiddlewareAndTheirVersions() throws Exception {
        assertEquals(Set.of("vm_middleware:MW " + middleware), entries(getAsAdmin("/dictionary/list/vm_middleware"), middleware));
        // The OS key must not show up in the middleware list.
        assertEquals(Set.of(), entries(getAsAdmin("/dictionary/list/vm_middleware"), os));
        assertEquals(Set.of("vm_middleware_version:5.7"), entries(getAsAdmin("/dictionary/list/vm_middleware_version"), middleware));
        JSONObject node = tree(getAsAdmin("/dictionary/middleware/list"), middleware);
        assertEquals(Set.of("5.7"), versions(node));
        // Comparing against List.of() shows any stray OS node in the failure message.
        assertEquals(List.of(), JSON.parseArray(getAsAdmin("/dictionary/middleware/list")).stream()
                .filter(d -> os.equals(((JSONObject) d).getString("dictionaryKey"))).collect(Collectors.toList()));
    }
}
