package com.bralelor.vm.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Middleware definitions and init scripts. */
class MiddlewareAndScriptTest extends ResourceTestSupport {

    private static Set<String> csv(Object value) {
        return new HashSet<>(Arrays.asList(((String) value).split(",")));
    }

    private List<String> operations(String resourceId) {
        return jdbcTemplate.queryForList("select operation from operation_log where resource_id = ? order by create_time", String.class, resourceId);
    }

    private Map<String, Object> middleware(String name, String type, String os, String osVersion) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("type", type);
        body.put("os", os);
        body.put("osVersion", osVersion);
        body.put("scriptType", "shell");
        body.put("script", "echo " + name);
        return body;
    }

    private static List<String> names(String json) {
        JSONArray rows = json.startsWith("{") ? JSON.parseObject(json).getJSONArray("listObject") : JSON.parseArray(json);
        return rows.stream().map(row -> ((JSONObject) row).getString("name")).collect(Collectors.toList());
    }

    /** An admin's definition is global; it is read, edited and deleted with an operation log. */
    @Test
    void middlewareDefinitionLifecycle() throws Exception {
        MockHttpSession admin = admin();
        String os = unique("os");
        JSONObject added = JSON.parseObject(postAs(admin, "/middleware/add", middleware(unique("mw"), "STANDARD", os, "7,8,7")));
        String id = added.getString("id");
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from middleware where id = ?", id);
        assertEquals(new HashSet<>(Arrays.asList("7", "8")), csv(row.get("os_version")));
        assertEquals(added.getString("name"), row.get("name"));
        assertEquals(null, row.get("workspace_id"));
        assertEquals(null, row.get("organization_id"));
        assertNotNull(row.get("last_modified"));

        Map<String, Object> filter = new HashMap<>();
        filter.put("os", os);
        assertEquals(List.of(added.getString("name")), names(postAs(admin, "/middleware/list/1/10", filter)));
        filter.put("name", added.getString("name").substring(1));
        assertEquals(List.of(added.getString("name")), names(postAs(admin, "/middleware/list/1/10", filter)), "found by a part of its name");
        assertTrue(names(getAs(admin, "/middleware/list/all?type=STANDARD")).contains(added.getString("name")));
        assertEquals("echo " + added.getString("name"), JSON.parseObject(getAs(admin, "/middleware/getMiddlewareById/{id}", id)).getString("script"));
        MockHttpSession user = userInWorkspace(unique("ws"));
        assertFalse(names(getAs(user, "/middleware/list/all")).contains(added.getString("name")), "a user sees only the rows of the own workspace");

        Map<String, Object> edit = new HashMap<>();
        edit.put("id", id);
        edit.put("name", unique("renamed"));
        edit.put("osVersion", "9");
        postAs(admin, "/middleware/update", edit);
        row = jdbcTemplate.queryForMap("select * from middleware where id = ?", id);
        assertEquals(edit.get("name"), row.get("name"));
        assertEquals("9", row.get("os_version"));
        assertEquals("echo " + added.getString("name"), row.get("script"));

        getAs(admin, "/middleware/delete/{id}", id);
        assertEquals(0, count("select count(*) from middleware where id = ?", id));
        assertEquals(List.of("新建", "更新", "删除"), operations(id));
    }

    /** The middleware that fits an OS and version, by product type and by the caller's scope. */
    @Test
    void middlewareThatFitsAnOsVersion() throws Exception {
        MockHttpSession admin = admin();
        String os = unique("os");
        String standard = unique("std"), cluster = unique("clu"), day2 = unique("day2"), otherVersion = unique("old");
        postAs(admin, "/middleware/add", middleware(standard, "STANDARD", os, "7,8"));
        postAs(admin, "/middleware/add", middleware(cluster, "CLUSTER", os, "8"));
        postAs(admin, "/middleware/add", middleware(day2, "DAY2", os, "8"));
        postAs(admin, "/middleware/add", middleware(otherVersion, "STANDARD", os, "6"));
        String workspace = unique("ws");
        String custom = unique("own");
        jdbcTemplate.update("insert into middleware (id, name, type, os, os_version, workspace_id) values (?, ?, 'USER_CUSTOM', ?, '8', ?)",
                unique("middleware"), custom, os, workspace);
        MockHttpSession user = userInWorkspace(workspace);

        assertEquals(Set.of(standard, cluster), new HashSet<>(names(getAs(admin, "/middleware/get/CLUSTER/{os}/8", os))));
        assertEquals(Set.of(standard), new HashSet<>(names(getAs(admin, "/middleware/get/STANDARD/{os}/8", os))));
        assertEquals(Set.of(standard, custom), new HashSet<>(names(getAs(user, "/middleware/get/STANDARD/{os}/8", os))));
        assertEquals(Set.of(standard, otherVersion), new HashSet<>(names(postAs(admin, "/middleware/getMiddlewareListByOs", os))));
        assertEquals(Set.of(custom), new HashSet<>(names(postAs(user, "/middleware/getMiddlewareListByOs", os))));
    }

    /** An init script is added, edited, listed in OS/name order and deleted. */
    @Test
    void scriptLifecycle() throws Exception {
        MockHttpSession admin = admin();
        String os = unique("os");
        Map<String, Object> script = new HashMap<>();
        script.put("name", unique("SET_HOSTNAME"));
        script.put("os", os);
        script.put("osVersion", "7,7,8");
        script.put("script", "hostnamectl set-hostname x");
        JSONObject added = JSON.parseObject(postAs(admin, "/script/add", script));
        String id = added.getString("id");
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from script where id = ?", id);
        assertEquals(Set.of("7", "8"), csv(row.get("os_version")));
        Long lastModified = (Long) row.get("last_modified");
        assertNotNull(lastModified);

        script.put("id", id);
        script.put("osVersion", "9");
        script.put("script", "hostname y");
        postAs(admin, "/script/update", script);
        row = jdbcTemplate.queryForMap("select * from script where id = ?", id);
        assertEquals("hostname y", row.get("script"));
        assertEquals("9", row.get("os_version"));
        assertEquals(lastModified, row.get("last_modified"));

        Map<String, Object> second = new HashMap<>(script);
        second.remove("id");
        second.put("name", unique("ALLOCATE_IP"));
        String secondId = JSON.parseObject(postAs(admin, "/script/add", second)).getString("id");
        List<String> listed = JSON.parseObject(postAs(admin, "/script/list/1/100000", "{}")).getJSONArray("listObject").stream()
                .map(r -> ((JSONObject) r).getString("id")).filter(i -> i.equals(id) || i.equals(secondId)).collect(Collectors.toList());
        assertEquals(List.of(secondId, id), listed, "ordered by os, then name");

        getAs(admin, "/script/delete/{id}", id);
        assertEquals(0, count("select count(*) from script where id = ?", id));
        assertEquals(List.of("新建", "更新", "删除"), operations(id));
    }

    /** The fixed step names that provisioning looks scripts up by. */
    @Test
    void scriptNames() throws Exception {
        JSONArray names = JSON.parseArray(getAs(admin(), "/script/names"));
        assertEquals(List.of("ALLOCATE_IP", "SET_PASSWORD", "ADD_DOMAIN", "INIT_OS_AFTER", "SET_HOSTNAME", "MOUNT_NEW_DISK", "SAVE_DISK_INFO"),
                names.stream().map(n -> ((JSONObject) n).getString("value")).collect(Collectors.toList()));
        assertEquals("设置主机名", names.getJSONObject(4).getString("label"));
    }
}
