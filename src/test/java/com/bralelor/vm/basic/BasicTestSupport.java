package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.function.Executable;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertThrows;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Helpers shared by the tests of this package: unique names, users of a role, requests in a session. */
abstract class BasicTestSupport extends VmTestSupport {
    private final List<String> servers = new ArrayList<>();

    @AfterEach
    void removeServers() {
        servers.forEach(id -> jdbcTemplate.update("delete from cloud_server where id = ?", id));
        servers.forEach(id -> jdbcTemplate.update("delete from vm_cloud_server where cloud_server_id = ?", id));
    }

    void insert(String table, Map<String, Object> row) {
        jdbcTemplate.update("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                + row.keySet().stream().map(column -> "?").collect(Collectors.joining(", ")) + ")", row.values().toArray());
    }

    /**
     * A cloud_server row with the columns given (id, instance_uuid and instance_name default to a new id, create_time to
     * now) and, if vm is given, its vm_cloud_server row; both are removed after the test. Returns the id.
     */
    String server(Map<String, Object> columns, Map<String, Object> vm) {
        String id = "srv-" + uid();
        Map<String, Object> row = new LinkedHashMap<>(Map.of("id", id, "instance_uuid", id, "instance_name", id, "create_time", System.currentTimeMillis()));
        row.putAll(columns);
        insert("cloud_server", row);
        if (vm != null) {
            Map<String, Object> vmRow = new LinkedHashMap<>(vm);
            vmRow.put("cloud_server_id", id);
            insert("vm_cloud_server", vmRow);
        }
        servers.add(id);
        return id;
    }

    static String uid() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A new active user holding the built-in role (ADMIN, ORGADMIN or USER) in the source (organization or workspace), signed in. */
    MockHttpSession userSession(String role, String sourceId) throws Exception {
        String user = "user-" + uid();
        jdbcTemplate.update("insert into `user` (id, name, email, password, source, status, create_time) values (?, ?, ?, md5('secret-1'), 'local', 'active', ?)",
                user, user, user + "@example.com", System.currentTimeMillis());
        jdbcTemplate.update("insert into user_role (id, user_id, role_id, source_id) values (?, ?, ?, ?)", uid() + uid(), user, role, sourceId);
        return login(user, "secret-1");
    }

    String get(MockHttpSession session, String url) throws Exception {
        return perform(session, MockMvcRequestBuilders.get(url)).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    String post(MockHttpSession session, String url, Object body) throws Exception {
        return perform(session, MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body))).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** As VmTestSupport's, with the body read as UTF-8 (the JSON responses name no charset). */
    @Override
    protected String getAsAdmin(String url) throws Exception {
        return get(login("admin", "admin"), url);
    }

    @Override
    protected String postAsAdmin(String url, Object body) throws Exception {
        return post(login("admin", "admin"), url, body);
    }

    /** The request fails: the program has no error handler, so MockMvc rethrows what the controller threw. */
    static void assertRefused(Executable request) {
        assertThrows(Exception.class, request);
    }

    /** An organization with the given workspaces; returns the organization id, the workspace ids are org-id + "-w" + index. */
    String organization(int workspaces) {
        String org = "org-" + uid();
        jdbcTemplate.update("insert into organization (id, name, description) values (?, ?, '')", org, "Org " + org);
        for (int i = 1; i <= workspaces; i++) {
            jdbcTemplate.update("insert into workspace (id, name, description, organization_id) values (?, ?, '', ?)", org + "-w" + i, "WS " + org + "-w" + i, org);
        }
        return org;
    }
}
