package com.bralelor.vm.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.StopInstanceRequest;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.vm.VmTestSupport;
import com.bralelor.vm.service.PluginService;
import com.bralelor.vm.service.sync.SyncCloudServerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Machines put into the stand-in vCenter and brought into cloud_server by the module's own sync; signed-in users. */
abstract class ServerTestSupport extends VmTestSupport {

    static final String PLUGIN = "bralelor-vsphere-plugin";

    @Autowired
    PluginService pluginService;
    @Autowired
    CloudProviderManager cloudProviderManager;
    @Autowired
    CloudAccountMapper cloudAccountMapper;
    @Autowired
    SyncCloudServerService syncCloudServerService;

    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A running machine cloned from the CentOS template into the cluster, then synced; its cloud_server id. */
    String newServer(String name, String cluster) throws Exception {
        String accountId = syncedAccountId();
        JSONObject request = new JSONObject();
        request.put("credential", VSPHERE_CREDENTIAL);
        request.put("templateName", "CentOS 7.9 64bit template");
        request.put("cluster", cluster);
        request.put("vmName", name);
        request.put("hostname", name);
        String created = (String) pluginService.executePluginMethod(cloudProviderManager.getCloudProvider(PLUGIN), "createResource",
                request.toJSONString());
        String uuid = JSON.parseObject(created).getString("instanceUUID");
        syncCloudServerService.syncCloudServer(cloudAccountMapper.selectByPrimaryKey(accountId));
        return jdbcTemplate.queryForObject("select id from cloud_server where account_id = ? and instance_uuid = ?", String.class,
                accountId, uuid);
    }

    String newServer(String name) throws Exception {
        return newServer(name, "Cluster-A");
    }

    /** The machine as the stand-in vCenter reports it now, or null when it is gone. */
    F2CInstance cloudMachine(String serverId) throws Exception {
        String uuid = uuidOf(serverId);
        return cloudProviderManager.getCloudProvider(PLUGIN).getF2CInstances("{\"credential\":" + JSON.toJSONString(VSPHERE_CREDENTIAL) + "}")
                .stream().filter(i -> uuid.equals(i.getInstanceUuid())).findFirst().orElse(null);
    }

    /** Powers the machine off in the stand-in vCenter and syncs, as when it is stopped outside the module. */
    void powerOffInCloud(String serverId) throws Exception {
        StopInstanceRequest request = new StopInstanceRequest();
        request.setCredential(VSPHERE_CREDENTIAL);
        request.setInstanceId(uuidOf(serverId));
        cloudProviderManager.getCloudProvider(PLUGIN).stopInstance(request);
        syncCloudServerService.syncCloudServer(cloudAccountMapper.selectByPrimaryKey(syncedAccountId()));
    }

    String column(String serverId, String column) {
        return jdbcTemplate.queryForObject("select " + column + " from cloud_server where id = ?", String.class, serverId);
    }

    String uuidOf(String serverId) {
        return column(serverId, "instance_uuid");
    }

    /** A new workspace of the organization. */
    String newWorkspace(String organizationId) {
        String id = unique("ws");
        jdbcTemplate.update("insert into workspace (id, name, organization_id) values (?, ?, ?)", id, id + "-name", organizationId);
        return id;
    }

    String newWorkspace() {
        return newWorkspace("default-organization");
    }

    /** Signs in a new user holding the role in the workspace or organization. */
    MockHttpSession signIn(String role, String sourceId) throws Exception {
        String id = unique("user");
        jdbcTemplate.update("insert into `user` (id, name, password, status) values (?, ?, md5('secret-1'), 'active')", id, id);
        jdbcTemplate.update("insert into user_role (id, user_id, role_id, source_id) values (?, ?, ?, ?)", id, id, role, sourceId);
        return login(id, "secret-1");
    }

    MockHttpSession userOf(String workspaceId) throws Exception {
        return signIn("USER", workspaceId);
    }

    /** Deletes the machine in the stand-in vCenter behind the module's back. */
    void removeFromCloud(String serverId) throws Exception {
        TerminateInstanceRequest terminate = new TerminateInstanceRequest();
        terminate.setCredential(VSPHERE_CREDENTIAL);
        terminate.setInstanceId(uuidOf(serverId));
        cloudProviderManager.getCloudProvider(PLUGIN).terminateInstance(terminate);
    }

    void moveTo(String serverId, String workspaceId) {
        jdbcTemplate.update("update cloud_server set workspace_id = ? where id = ?", workspaceId, serverId);
    }

    MvcResult getAs(MockHttpSession session, String url) throws Exception {
        return perform(session, get(url));
    }

    MvcResult postAs(MockHttpSession session, String url, Object body) throws Exception {
        return perform(session, post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    MockHttpSession admin() throws Exception {
        return login("admin", "admin");
    }

    static String rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    static String body(MvcResult result) throws Exception {
        return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
    }
}
