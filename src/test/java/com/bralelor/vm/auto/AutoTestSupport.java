/*
 * Gives the automatic-job tests account rows of the vSphere plugin, the cloud_account message that
 * the sync listener reacts to, and machines made and removed through the plugin's provider. A test
 * usually calls newAccount, then publishAccount, then awaitSyncEnd, which is what syncedNewAccount
 * bundles. The other tests' assertions on sync_status rely on this order.
 */
package com.bralelor.vm.auto;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.sdk.model.TerminateInstanceRequest;
import com.bralelor.vm.VmTestSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Helpers of the automatic-job tests: own cloud accounts, machines in the stand-in vCenter. */
abstract class AutoTestSupport extends VmTestSupport {
    /**
     * Stored as the plugin_name of every account row and used to look up the provider.
     */
    static final String PLUGIN = "bralelor-vsphere-plugin";
    /**
     * The template that newMachine clones and that the sync maps to an OS.
     */
    static final String TEMPLATE = "CentOS 7.9 64bit template";

    @Autowired
    protected CloudProviderManager cloudProviderManager;

    /** A cloud account row of the stand-in vSphere plugin. */
    String newAccount(String credential, String status, String syncStatus) {
        // The unique id doubles as the account name.
        String id = unique("account");
        // Only create_time is set here, and the status and sync status are taken as given, so a
        // test can seed any combination.
        jdbcTemplate.update("insert into cloud_account (id, name, plugin_name, credential, status, sync_status, create_time)"
                + " values (?, ?, ?, ?, ?, ?, ?)", id, id, PLUGIN, credential, status, syncStatus, System.currentTimeMillis());
        return id;
    }

    /** What the platform publishes when an account is added, changed or deleted. */
    void publishAccount(String id, String status, String syncStatus) {
        // Only id, name, status and sync status are filled. The tests show the listener acting on
        // status (DELETED) and sync status (pending).
        CloudAccount account = new CloudAccount();
        account.setId(id);
        account.setName(id);
        account.setStatus(status);
        account.setSyncStatus(syncStatus);
        redisMessagePublisher.publish("cloud_account", account);
    }

    String syncStatus(String accountId) {
        return one("select sync_status from cloud_account where id = ?", accountId);
    }

    void awaitSyncEnd(String accountId) throws InterruptedException {
        // Keeps waiting while the sync status is pending or sync.
        await("the sync of " + accountId, () -> List.of("success", "error").contains(syncStatus(accountId)));
    }

    /** A new valid account, synced through the cloud_account channel. */
    String syncedNewAccount() throws Exception {
        String id = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        publishAccount(id, "VALID", "pending");
        awaitSyncEnd(id);
        return id;
    }

    ICloudProvider provider() {
        // Looked up on every call, by the same plugin name the accounts carry.
        return cloudProviderManager.getCloudProvider(PLUGIN);
    }

    /** A running machine cloned in the stand-in vCenter (on esxi-a1.local, next to the template). */
    F2CInstance newMachine(String name) throws Exception {
        // The plugin's clone request: credential, the template to clone and the new machine's
        // name.
        JSONObject request = new JSONObject().fluentPut("credential", VSPHERE_CREDENTIAL).fluentPut("templateName", TEMPLATE)
                .fluentPut("vmName", name);
        // The custom method returns an untyped result, which is cast to the instance it created.
        return (F2CInstance) provider().invokeCustomMethod("cloneVm", request.toJSONString());
    }

    void removeMachine(F2CInstance machine) throws Exception {
        terminate(machine.getInstanceUuid());
    }

    /** Deletes the machine in the stand-in vCenter; for an unknown one it records a failed task (an error event). */
    void terminate(String instanceId) throws Exception {
        // The same credential as the accounts, so it reaches the same cloud the syncs read.
        TerminateInstanceRequest request = new TerminateInstanceRequest();
        request.setCredential(VSPHERE_CREDENTIAL);
        request.setInstanceId(instanceId);
        provider().terminateInstance(request);
    }
}
