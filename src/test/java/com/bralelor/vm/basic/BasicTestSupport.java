/*
 * Inserts rows directly through the inherited jdbcTemplate, so tests can build servers, their VM
 * rows and organizations with workspaces without going through the application. Every id that
 * server creates is recorded in servers, and removeServers deletes those cloud_server and
 * vm_cloud_server rows after each test. Organization and workspace rows are not recorded and are
 * left in place.
 */
package com.bralelor.vm.basic;

import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.AfterEach;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Helpers shared by the tests of this package: servers, organizations with workspaces. */
abstract class BasicTestSupport extends VmTestSupport {
    /**
     * Ids of the cloud_server rows created by server during the current test, in creation order.
     */
    private final List<String> servers = new ArrayList<>();

    @AfterEach
    void removeServers() {
        // Each recorded id is deleted from both tables; for a server made without a vm map, the
        // second delete matches no row.
        servers.forEach(id -> jdbcTemplate.update("delete from cloud_server where id = ?", id));
        servers.forEach(id -> jdbcTemplate.update("delete from vm_cloud_server where cloud_server_id = ?", id));
    }

    /**
     * Builds one parameterized insert from the map: the keys become the column list and each value
     * gets a ? placeholder. Iterating keySet and values of the same map yields matching orders.
     * For example Map.of("id", "a", "cpu", 2) on table t gives insert into t (id, cpu) values (?,
     * ?) in whichever order the map yields. The table and column names go into the SQL text
     * exactly as given.
     */
    void insert(String table, Map<String, Object> row) {
        jdbcTemplate.update("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                + row.keySet().stream().map(column -> "?").collect(Collectors.joining(", ")) + ")", row.values().toArray());
    }

    /**
     * A cloud_server row with the columns given (id, instance_uuid and instance_name default to a new id, create_time to
     * now) and, if vm is given, its vm_cloud_server row; both are removed after the test. Returns the id.
     */
    String server(Map<String, Object> columns, Map<String, Object> vm) {
        String id = unique("srv");
        // Defaults go in first and putAll lets the caller's columns replace them, e.g. a given
        // create_time. A given id would replace the column value, but the recorded and returned id
        // stays the generated one.
        Map<String, Object> row = new LinkedHashMap<>(Map.of("id", id, "instance_uuid", id, "instance_name", id, "create_time", System.currentTimeMillis()));
        row.putAll(columns);
        insert("cloud_server", row);
        if (vm != null) {
            // Copied so that cloud_server_id can be added even when the caller passes an immutable
            // Map.of.
            Map<String, Object> vmRow = new LinkedHashMap<>(vm);
            vmRow.put("cloud_server_id", id);
            insert("vm_cloud_server", vmRow);
        }
        // Recorded only after both inserts succeed; if either insert throws, the id is never
        // recorded.
        servers.add(id);
        return id;
    }

    /** An organization with the given workspaces; returns the organization id, the workspace ids are org-id + "-w" + index. */
    String organization(int workspaces) {
        String org = unique("org");
        jdbcTemplate.update("insert into organization (id, name, description) values (?, ?, '')", org, "Org " + org);
        // Workspace ids run org-w1 up to org-wN; with zero, only the organization row is inserted.
        for (int i = 1; i <= workspaces; i++) {
            jdbcTemplate.update("insert into workspace (id, name, description, organization_id) values (?, ?, '', ?)", org + "-w" + i, "WS " + org + "-w" + i, org);
        }
        return org;
    }
}
