/*
 * Exercises the endpoints for application clusters and their host groups (app_role rows): paged
 * listing with counts and filters, visibility by role, and deletion. Clusters, roles and servers
 * are inserted directly, with each role tied to a cluster and each server to a cluster and a role.
 * The endpoints are then called as admin or as a session of a given role and workspace, and the
 * listObject of each pager is keyed by id for comparison. The deletion test also creates a VM
 * through the vSphere provider from CloudProviderManager, so that deleting its cluster together
 * with its resources can be checked on the provider as well.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.stub.VsphereStubProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Browse application clusters and their host groups; delete a cluster, with or without its VMs. */
class AppClusterTest extends BasicTestSupport {

    /**
     * Supplies the vSphere cloud provider used to create and list VMs in the deletion test.
     */
    @Autowired
    private CloudProviderManager cloudProviderManager;

    private String cluster(String name, String type, String workspace, String org) {
        String id = unique("app");
        // The id is unique while the caller picks the name, which the list endpoint's name filter
        // matches.
        insert("app_cluster", Map.of("id", id, "name", name, "type", type, "workspace_id", workspace, "organization_id", org));
        return id;
    }

    private String role(String cluster, String name, String workspace, String org) {
        String id = unique("role");
        insert("app_role", Map.of("id", id, "app_cluster_id", cluster, "role_name", name, "workspace_id", workspace, "organization_id", org));
        return id;
    }

    /** A server of the synced account in the cluster and role. */
    private String server(String cluster, String role, String status, String instanceUuid) throws Exception {
        // The server always belongs to the synced account, region Datacenter and
        // default-workspace; only its status and instance uuid vary. The uuid must match a VM on
        // the provider when deletion should reach the cloud.
        return server(Map.of("account_id", syncedAccountId(), "instance_uuid", instanceUuid, "instance_status", status, "region", "Datacenter",
                "workspace_id", "default-workspace"), Map.of("app_cluster", cluster, "app_role", role));
    }

    /**
     * Maps each entry of a pager's listObject by id; Collectors.toMap throws on a duplicate id, so
     * an entry listed twice fails the test.
     */
    private static Map<String, JSONObject> byId(String pager) {
        return JSON.parseObject(pager).getJSONArray("listObject").toJavaList(JSONObject.class).stream()
                .collect(Collectors.toMap(o -> o.getString("id"), o -> o));
    }

    @Test
    void clustersAndHostGroupsAreListedWithTheirCounts() throws Exception {
        String org = organization(1);
        String ws = org + "-w1";
        // A shared unique prefix lets the name filter select only this test's clusters.
        String prefix = unique("cl");
        String mysql = cluster(prefix + "-mysql", "mysql", ws, org);
        String redis = cluster(prefix + "-redis", "redis", ws, org);
        String master = role(mysql, "master", ws, org);
        String slave = role(mysql, "slave", ws, org);
        server(mysql, master, "Running", unique());
        server(mysql, master, "Deleted", unique());
        // The mysql cluster gets two roles and three servers, one of them Deleted; the redis
        // cluster gets none.
        server(mysql, slave, "Stopped", unique());

        Map<String, JSONObject> clusters = byId(postAsAdmin("/app/cluster/list/1/10", Map.of("name", prefix)));
        assertEquals(Set.of(mysql, redis), clusters.keySet());
        // roleCount counts the cluster's host groups, here master and slave.
        assertEquals(2, clusters.get(mysql).getIntValue("roleCount"));
        assertEquals(2, clusters.get(mysql).getIntValue("nodeCount"), "deleted VMs are no nodes");
        assertEquals(Set.of(redis), byId(postAsAdmin("/app/cluster/list/1/10", Map.of("name", prefix, "type", "redis"))).keySet());
        assertTrue(JSON.parseArray(getAsAdmin("/app/cluster/list/all")).stream().map(c -> ((JSONObject) c).getString("id")).collect(Collectors.toSet())
                .containsAll(Set.of(mysql, redis)));

        Map<String, JSONObject> roles = byId(postAsAdmin("/app/role/list/1/10", Map.of("appClusterId", mysql)));
        assertEquals(Set.of(master, slave), roles.keySet());
        // master holds one Running and one Deleted server, so its nodeCount of 1 again leaves out
        // the deleted one.
        assertEquals(1, roles.get(master).getIntValue("nodeCount"));
        // The roleName filter matches part of a name: "lav" selects slave only.
        assertEquals(Set.of(slave), byId(postAsAdmin("/app/role/list/1/10", Map.of("appClusterId", mysql, "roleName", "lav"))).keySet());
    }

    @Test
    void usersSeeTheirWorkspaceAndOrganizationAdminsTheirOrganization() throws Exception {
        String org = organization(2);
        String otherOrg = organization(1);
        String prefix = unique("cl");
        String own = cluster(prefix + "-a", "mysql", org + "-w1", org);
        String sibling = cluster(prefix + "-b", "mysql", org + "-w2", org);
        String foreign = cluster(prefix + "-c", "mysql", otherOrg + "-w1", otherOrg);
        String siblingRole = role(sibling, "node", org + "-w2", org);

        // A user in workspace w1 sees only that workspace's cluster, and no roles of the w2
        // cluster even when asking by its id.
        MockHttpSession user = userSession("USER", org + "-w1");
        assertEquals(Set.of(own), byId(postAs(user, "/app/cluster/list/1/10", Map.of("name", prefix))).keySet());
        assertEquals(Set.of(), byId(postAs(user, "/app/role/list/1/10", Map.of("appClusterId", sibling))).keySet());

        // An organization admin sees the clusters of all the organization's workspaces and their
        // roles, but no cluster of another organization, even with an empty filter.
        MockHttpSession orgAdmin = userSession("ORGADMIN", org);
        assertEquals(Set.of(own, sibling), byId(postAs(orgAdmin, "/app/cluster/list/1/10", Map.of("name", prefix))).keySet());
        assertEquals(Set.of(siblingRole), byId(postAs(orgAdmin, "/app/role/list/1/10", Map.of("appClusterId", sibling))).keySet());
        assertFalse(byId(postAs(orgAdmin, "/app/cluster/list/1/10", Map.of())).containsKey(foreign));
    }

    @Test
    void deletingAClusterDeletesItsHostGroupsAndOnlyIfAskedItsVms() throws Exception {
        String kept = cluster(unique("cl"), "mysql", "default-workspace", "default-organization");
        String keptServer = server(kept, role(kept, "node", "default-workspace", "default-organization"), "Running", unique());
        // a user who may only view clusters deletes none
        assertTrue(failure(() -> postAs(userSession("USER", "default-workspace"), "/app/delete/false/" + kept, "")).startsWith("Not authorized"));
        // The cluster row is still there, so the refused call deleted nothing.
        assertEquals(1, count("select count(*) from app_cluster where id = ?", kept));
        // With false in the path, the cluster and its roles are deleted while the server stays
        // Running.
        assertEquals("true", postAsAdmin("/app/delete/false/" + kept, ""));
        assertEquals(0, count("select count(*) from app_cluster where id = ?", kept));
        assertEquals(0, count("select count(*) from app_role where app_cluster_id = ?", kept));
        assertEquals("Running", jdbcTemplate.queryForObject("select instance_status from cloud_server where id = ?", String.class, keptServer));

        // a VM on the cloud, in a cluster deleted with its resources
        VsphereStubProvider vsphere = (VsphereStubProvider) cloudProviderManager.getCloudProvider("bralelor-vsphere-plugin");
        // The create request names a template and a cluster, with the credential and a unique VM
        // name added; the instanceUUID it returns links the server row to the VM.
        JSONObject request = JSON.parseObject("{templateName: 'CentOS 7.9 64bit template', cluster: 'Cluster-B'}");
        request.put("credential", VSPHERE_CREDENTIAL);
        request.put("vmName", unique("app-vm"));
        String uuid = JSON.parseObject(vsphere.createResource(request.toJSONString())).getString("instanceUUID");
        String cluster = cluster(unique("cl"), "mysql", "default-workspace", "default-organization");
        String server = server(cluster, role(cluster, "node", "default-workspace", "default-organization"), "Running", uuid);

        // With true in the path, the server is marked Deleted and the VM is removed from the
        // provider, which is checked by listing instances with the same request.
        assertEquals("true", postAsAdmin("/app/delete/true/" + cluster, ""));
        assertEquals(0, count("select count(*) from app_cluster where id = ?", cluster));
        assertEquals("Deleted", jdbcTemplate.queryForObject("select instance_status from cloud_server where id = ?", String.class, server));
        List<F2CInstance> onTheCloud = vsphere.getF2CInstances(request.toJSONString());
        assertTrue(onTheCloud.stream().noneMatch(i -> uuid.equals(i.getInstanceUuid())), "the VM is gone from the cloud");
    }
}
