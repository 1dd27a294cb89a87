/*
 * Helpers the server tests share. They create machines through the vSphere plugin, then run the
 * module's own sync so the machines appear as cloud_server rows, and they read or change those
 * rows with jdbcTemplate. A server is known to tests by its cloud_server id, and the plugin calls
 * are reached through its instance_uuid column. Changes made in the cloud only show up in the
 * database after syncCloudServer runs for the synced account.
 */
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

/** Machines put into the stand-in vCenter and brought into cloud_server by the module's own sync. */
abstract class ServerTestSupport extends VmTestSupport {

    /**
     * The cloud provider name under which every plugin call here is made.
     */
    static final String PLUGIN = "bralelor-vsphere-plugin";

    @Autowired
    PluginService pluginService;
    @Autowired
    CloudProviderManager cloudProviderManager;
    @Autowired
    CloudAccountMapper cloudAccountMapper;
    @Autowired
    SyncCloudServerService syncCloudServerService;

    /** A running machine cloned from the CentOS template into the cluster, then synced; its cloud_server id. */
    String newServer(String name, String cluster) throws Exception {
        String accountId = syncedAccountId();
        JSONObject request = new JSONObject();
        request.put("credential", VSPHERE_CREDENTIAL);
        request.put("templateName", "CentOS 7.9 64bit template");
        request.put("cluster", cluster);
        request.put("vmName", name);
        request.put("hostname", name);
        // createResource returns JSON text whose instanceUUID is the only link from the new
        // machine to its future cloud_server row.
        String created = (String) pluginService.executePluginMethod(cloudProviderManager.getCloudProvider(PLUGIN), "createResource",
                request.toJSONString());
        String uuid = JSON.parseObject(created).getString("instanceUUID");
        // The sync must run before the lookup below, or the new machine has no row yet and
        // queryForObject fails.
        syncCloudServerService.syncCloudServer(cloudAccountMapper.selectByPrimaryKey(accountId));
        // The row is found by account and uuid together, since the uuid is all the plugin
        // reported.
        return jdbcTemplate.queryForObject("select id from cloud_server where account_id = ? and instance_uuid = ?", String.class,
                accountId, uuid);
    }

    /**
     * Clones into Cluster-A when no cluster is given.
     */
    String newServer(String name) throws Exception {
        return newServer(name, "Cluster-A");
    }

    /** The machine as the stand-in vCenter reports it now, or null when it is gone. */
    F2CInstance cloudMachine(String serverId) throws Exception {
        String uuid = uuidOf(serverId);
        // Lists every machine the plugin reports for the credential and picks the one with this
        // uuid.
        return cloudProviderManager.getCloudProvider(PLUGIN).getF2CInstances("{\"credential\":" + JSON.toJSONString(VSPHERE_CREDENTIAL) + "}")
                .stream().filter(i -> uuid.equals(i.getInstanceUuid())).findFirst().orElse(null);
    }

    /** Powers the machine off in the stand-in vCenter and syncs, as when it is stopped outside the module. */
    void powerOffInCloud(String serverId) throws Exception {
        StopInstanceRequest request = new StopInstanceRequest();
        request.setCredential(VSPHERE_CREDENTIAL);
        request.setInstanceId(uuidOf(serverId));
        cloudProviderManager.getCloudProvider(PLUGIN).stopInstance(request);
        // The sync makes the stopped status visible in cloud_server.
        syncCloudServerService.syncCloudServer(cloudAccountMapper.selectByPrimaryKey(syncedAccountId()));
    }

    String column(String serverId, String column) {
        // The column argument is spliced into the query text as a column name, while the server id
        // is bound as a parameter.
        return jdbcTemplate.queryForObject("select " + column + " from cloud_server where id = ?", String.class, serverId);
    }

    String uuidOf(String serverId) {
        return column(serverId, "instance_uuid");
    }

    /** Deletes the machine in the stand-in vCenter behind the module's back. */
    void removeFromCloud(String serverId) throws Exception {
        TerminateInstanceRequest terminate = new TerminateInstanceRequest();
        terminate.setCredential(VSPHERE_CREDENTIAL);
        terminate.setInstanceId(uuidOf(serverId));
        // No sync follows, so cloud_server still holds the row after the machine is gone.
        cloudProviderManager.getCloudProvider(PLUGIN).terminateInstance(terminate);
    }

    void moveTo(String serverId, String workspaceId) {
        // Only the workspace_id column changes; the machine in vCenter is left as it is.
        jdbcTemplate.update("update cloud_server set workspace_id = ? where id = ?", workspaceId, serverId);
    }
}
