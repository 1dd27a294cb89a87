/*
 * Checks the cloud-account sync end to end against the vSphere plugin's cloud: rows are seeded
 * straight into the database, a sync is started by publishing on the cloud_account channel, by the
 * credential-check job or by the start-up hook, and the resulting tables are then queried. Each
 * test creates its own accounts with unique ids and waits through awaitSyncEnd until the account's
 * sync_status reaches success or error. Only then are rows asserted. Tests that clone machines or
 * add dictionary rows remove them in finally blocks so other tests see the same cloud inventory.
 */
package com.bralelor.vm.auto;

import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.vm.config.CommonConfig;
import com.bralelor.vm.job.SyncCloudResourceJob;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The credential check, the account sync over the stand-in plugin, deleting an account, and the sync at start.
 */
class AccountSyncTest extends AutoTestSupport {
    /**
     * A credential the plugin rejects, so a sync or a credential check with it fails.
     */
    private static final String WRONG_CREDENTIAL = "{\"vCenterIp\":\"127.0.0.1\",\"userName\":\"administrator\",\"password\":\"wrong\"}";

    @Autowired
    private SyncCloudResourceJob syncCloudResourceJob;
    @Autowired
    private CommonConfig commonConfig;
    @Autowired
    private ConfigurableApplicationContext applicationContext;

    /**
     * Inserts one row. Only the values are bound as parameters, and the table and column names go
     * into the SQL text as given.
     */
    private void insert(String table, String columns, Object... values) {
        // The placeholders are one "?, " per value but the last, plus a final "?": three values
        // give "?, ?, ?". With no values, repeat(-1) throws IllegalArgumentException.
        jdbcTemplate.update("insert into " + table + " (" + columns + ") values (" + "?, ".repeat(values.length - 1) + "?)", values);
    }

    private void assertGone(String table, String id) {
        // The message names the table and id, so a failure shows which seeded row survived.
        assertEquals(0, count("select count(*) from " + table + " where id = ?", id), table + " " + id);
    }

    /** Waits until no account is in the middle of a sync (accounts left in sync status long ago are not running). */
    private void awaitNoSyncRunning() throws InterruptedException {
        // Counts accounts in sync status updated within the last 300000 ms (five minutes), so a
        // row left in sync status longer ago does not block the wait.
        await("the running syncs", () -> count("select count(*) from cloud_account where sync_status = 'sync' and update_time > ?",
                System.currentTimeMillis() - 300000) == 0);
    }

    @Test
    void syncUpsertsTheInventoryAndRemovesWhatTheCloudNoLongerReports() throws Exception {
        // Pending and VALID, so the published message below starts a sync of it.
        String account = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        String hostKept = unique("host"), hostGone = unique("host"), storeKept = unique("datastore"), storeGone = unique("datastore");
        String diskGone = unique("disk"), imageGone = unique("image"), clusterGone = unique("cluster"), networkGone = unique("network");
        // Both hosts carry a sync timestamp of 1. The sync must refresh the one whose host_id
        // (esxi-a1.local) the cloud reports, keeping its row id, and delete the other.
        insert("cloud_host", "id, account_id, host_id, host_name, last_sync_timestamp", hostKept, account, "esxi-a1.local", "old name", 1);
        insert("cloud_host", "id, account_id, host_id, host_name, last_sync_timestamp", hostGone, account, "host-gone", "gone", 1);
        insert("cloud_datastore", "id, account_id, datastore_id, datastore_name, last_sync_timestamp", storeKept, account, "datastore-31", "old", 1);
        insert("cloud_datastore", "id, account_id, datastore_id, datastore_name, last_sync_timestamp", storeGone, account, "datastore-gone", "gone", 1);
        insert("vsphere_datastore", "id, account_id, datastore_id, datastore_name, storage_type, last_sync_timestamp",
                unique("vsphere-datastore"), account, "datastore-gone", "gone", "datastore", 1);
        // Host and cluster mappings of the vanished datastore, expected to go with it.
        insert("cloud_datastore_host_mapping", "id, account_id, datastore_id, host, sync_time", unique("mapping"), account, "datastore-gone", "esxi-a1.local", 1);
        insert("cloud_datastore_cluster_mapping", "id, account_id, datastore_id, cluster, sync_time", unique("mapping"), account, "datastore-gone", "Cluster-A", 1);
        // Disk ids are the instance uuid plus ":2000", as the disk check of the next test shows,
        // so this one belongs to no machine in the cloud.
        insert("cloud_disk", "id, account_id, disk_id, status, last_sync_timestamp", diskGone, account, "gone:2000", "in_use", 1);
        insert("cloud_image", "id, account_id, image_id, image_name, region, last_sync_timestamp", imageGone, account, "vm-gone", "gone", "Datacenter", 1);
        // Child row of the stale image. It must be deleted together with it.
        insert("vm_cloud_image", "id, cloud_image_id, os, os_version", unique("vm-image"), imageGone, "centos", "6");
        // Cluster-Z is not among the clusters the hosts report, so the sync must remove it.
        insert("cloud_cluster", "id, account_id, region, zone, host_count", clusterGone, account, "Datacenter", "Cluster-Z", 1);
        // Networks are keyed by cloud_credential_id, which holds the account id. The ip pool row
        // below must go with the vanished network.
        insert("cloud_network", "id, cloud_credential_id, network_id, network_name", networkGone, account, "network-gone", "gone");
        insert("network_ip_pool", "id, cloud_network_id, ip_pool_id", unique("network-ip-pool"), networkGone, unique("pool"));
        String os = unique("os");
        // Two dictionary rows under one fresh key map the template's OS name to this key and
        // version 7.9, which is what the vm_cloud_image check below expects.
        insert("dictionary", "id, category, dictionary_key, dictionary_value", unique("dictionary"), "vm_os", os, "CentOS");
        insert("dictionary", "id, category, dictionary_key, dictionary_value", unique("dictionary"), "vm_os_version", os, "7.9");
        // The dictionary rows are read during the sync, so they are only deleted once it has
        // ended, and in finally so a timeout does not leave them for other tests.
        try {
            publishAccount(account, "VALID", "pending");
            awaitSyncEnd(account);
        } finally {
            jdbcTemplate.update("delete from dictionary where dictionary_key = ?", os);
        }
        // Checked before the tables: a sync that ended in error would explain every failure below.
        assertEquals("success", syncStatus(account));

        // hosts: upserted by host id (the row keeps its id), the vanished one deleted
        assertEquals(3, count("select count(*) from cloud_host where account_id = ?", account));
        // Same row id as seeded, with host_name refreshed from the cloud.
        assertEquals("esxi-a1.local", one("select host_name from cloud_host where id = ?", hostKept));
        assertGone("cloud_host", hostGone);
        // images: the stale one goes with its vm_cloud_image, the CentOS template is told its OS from its name and
        // starts disabled, as the plugin's image properties name its login user
        assertEquals(2, count("select count(*) from cloud_image where account_id = ?", account));
        assertEquals(0, count("select count(*) from vm_cloud_image where cloud_image_id = ?", imageGone));
        // The result reads OS, version and available: "7.9" comes from the dictionary rows seeded
        // above, and available 0 means the image starts disabled.
        assertEquals(os + " 7.9 0", one("select concat(v.os, ' ', v.os_version, ' ', v.available) from vm_cloud_image v join cloud_image i on i.id = v.cloud_image_id"
                + " where i.account_id = ? and i.image_name = ?", account, TEMPLATE));
        // datastores, also the vSphere table and its mappings
        assertEquals(2, count("select count(*) from cloud_datastore where account_id = ?", account));
        // datastore-31 is the datastore the cloud reports, so the kept row takes its current name.
        assertEquals("ds-a-shared", one("select datastore_name from cloud_datastore where id = ?", storeKept));
        assertGone("cloud_datastore", storeGone);
        assertEquals(2, count("select count(*) from vsphere_datastore where account_id = ?", account));
        // datastore-31 is shared by two hosts, so it gets two host mappings.
        assertEquals(2, count("select count(*) from cloud_datastore_host_mapping where account_id = ? and datastore_id = 'datastore-31'", account));
        assertEquals(0, count("select count(*) from cloud_datastore_host_mapping where account_id = ? and datastore_id = 'datastore-gone'", account));
        assertEquals(0, count("select count(*) from cloud_datastore_cluster_mapping where account_id = ? and datastore_id = 'datastore-gone'", account));
        // disks
        assertGone("cloud_disk", diskGone);
        // clusters from the hosts' statistics
        assertEquals(2, count("select host_count from cloud_cluster where account_id = ? and zone = 'Cluster-A'", account));
        // Three hosts in all: two in Cluster-A and one in Cluster-B.
        assertEquals(1, count("select host_count from cloud_cluster where account_id = ? and zone = 'Cluster-B'", account));
        assertGone("cloud_cluster", clusterGone);
        // 2g networks of each host: VM Network on all three hosts, VLAN-100 on the two of Cluster-A
        assertEquals(2, count("select count(*) from cloud_network where cloud_credential_id = ?", account));
        assertEquals(0, count("select count(*) from network_ip_pool where cloud_network_id = ?", networkGone));
        // One mapping per host and network: three for VM Network plus two for VLAN-100 gives 5.
        assertEquals(5, count("select count(*) from cloud_host_network_mapping where account_id = ?", account));
        // VM Network in Cluster-A and Cluster-B, plus VLAN-100 in Cluster-A, gives 3.
        assertEquals(3, count("select count(*) from cloud_cluster_network_mapping where cloud_credential_id = ?", account));
    }

    @Test
    void syncMarksVanishedServersDeletedKeepsDeletedOnesAndStoresAlarmsAndEvents() throws Exception {
        String account = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        // Cloned in the cloud before the sync, so the sync must insert it.
        F2CInstance machine = newMachine(unique("vm"));
        // This machine also exists in the cloud, but its row below is already Deleted and must
        // stay so.
        F2CInstance deletedMachine = newMachine(unique("vm"));
        String serverGone = unique("server"), serverDeleted = unique("server"), alarm = unique("alarm");
        // The id of no machine. Terminating it makes the cloud record a failed task, which the
        // sync must store as an error event.
        String missing = unique("missing");
        try {
            insert("cloud_server", "id, account_id, instance_uuid, instance_name, instance_status, last_sync_timestamp",
                    serverGone, account, "gone-uuid", "gone", "Running", 1);
            insert("cloud_server", "id, account_id, instance_uuid, instance_name, instance_status, last_sync_timestamp",
                    serverDeleted, account, deletedMachine.getInstanceUuid(), "deleted", "Deleted", 1);
            // An active alarm the cloud does not report. It must end up inactive.
            insert("cloud_alarm", "id, account_id, description, status, last_sync_timestamp", alarm, account, "old alarm", "active", 1);
            // vCenter records a failed task as an error event
            terminate(missing);

            publishAccount(account, "VALID", "pending");
            awaitSyncEnd(account);
        } finally {
            // Both clones are removed after the sync has ended, even when it failed or timed out.
            removeMachine(machine);
            removeMachine(deletedMachine);
        }
        assertEquals("success", syncStatus(account));
        // a new machine lands in workspace root, a vanished one is kept as Deleted, a Deleted one is not revived
        assertEquals("Running root", one("select concat(instance_status, ' ', workspace_id) from cloud_server where account_id = ? and instance_uuid = ?",
                account, machine.getInstanceUuid()));
        assertEquals("Deleted", one("select instance_status from cloud_server where id = ?", serverGone));
        // Exactly one row: the sync neither inserts a second one for the Deleted machine nor
        // revives the existing one.
        assertEquals(1, count("select count(*) from cloud_server where account_id = ? and instance_uuid = ?", account, deletedMachine.getInstanceUuid()));
        assertEquals("Deleted", one("select instance_status from cloud_server where id = ?", serverDeleted));
        // the machine's disk; the running machine is counted in its cluster
        assertEquals("in_use", one("select status from cloud_disk where account_id = ? and disk_id = ?", account, machine.getInstanceUuid() + ":2000"));
        // The expected count is taken from the rows the sync wrote, so it holds however many
        // running machines the cloud has in Cluster-A.
        long running = count("select count(*) from cloud_server where account_id = ? and zone = 'Cluster-A' and instance_status = 'Running'", account);
        assertTrue(running > 0);
        assertEquals(running, count("select vm_running_count from cloud_cluster where account_id = ? and zone = 'Cluster-A'", account));
        // an alarm the cloud no longer reports goes inactive; the cloud's error events of the last hour are stored
        assertEquals("inactive", one("select status from cloud_alarm where id = ?", alarm));
        // The error event is found by the unknown id that appears in its message.
        assertEquals(1, count("select count(*) from cloud_event where account_id = ? and message like ?", account, "%" + missing + "%"));
    }

    @Test
    void aFailingSyncEndsInErrorAndKeepsTheAccountStatus() throws Exception {
        // The credential is rejected, so the sync must fail before writing any inventory.
        String account = newAccount(WRONG_CREDENTIAL, "VALID", "pending");
        publishAccount(account, "VALID", "pending");
        awaitSyncEnd(account);
        // sync_status becomes error, while status stays VALID: a failed sync does not mark the
        // account invalid.
        assertEquals("error VALID", one("select concat(sync_status, ' ', status) from cloud_account where id = ?", account));
        assertEquals(0, count("select count(*) from cloud_host where account_id = ?", account));
    }

    @Test
    void onlyAPendingMessageOfAnIdleInfrastructureAccountStartsASync() throws Exception {
        // Already in sync: a pending message must not start a second sync.
        String syncing = newAccount(VSPHERE_CREDENTIAL, "VALID", "sync");
        // Its message below carries success, not pending, so it must be ignored.
        String notAsked = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        String otherPlugin = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        // An unknown plugin name, so a pending message for this account must be ignored.
        jdbcTemplate.update("update cloud_account set plugin_name = 'no-such-plugin' where id = ?", otherPlugin);
        try {
            publishAccount(syncing, "VALID", "pending");
            publishAccount(notAsked, "VALID", "success");
            publishAccount(otherPlugin, "VALID", "pending");
            // Nothing should change, so there is no state to await. A fixed wait gives an ignored
            // message time to act if it were handled.
            Thread.sleep(3000);
            assertEquals("sync", syncStatus(syncing));
            assertEquals("pending", syncStatus(notAsked));
            assertEquals("pending", syncStatus(otherPlugin));
            // None of the three accounts got inventory, so no sync ran for any of them.
            assertEquals(0, count("select count(*) from cloud_host where account_id in (?, ?, ?)", syncing, notAsked, otherPlugin));

            // The same account is synced once a pending message arrives for it, which shows the
            // first message was skipped for its sync status and not for the account.
            publishAccount(notAsked, "VALID", "pending");
            awaitSyncEnd(notAsked);
            assertEquals("success", syncStatus(notAsked));
        } finally {
            // The two accounts left in sync or pending status without a sync are deleted. The one
            // synced to success is left.
            jdbcTemplate.update("delete from cloud_account where id in (?, ?)", syncing, otherPlugin);
        }
    }

    @Test
    void deletedAccountMessageRemovesEverythingOfTheAccount() throws Exception {
        // Synced first, so hosts, images and the other inventory exist to be removed.
        String account = syncedNewAccount();
        String server = unique("server"), pool = unique("resource-pool"), ipPool = unique("ip-pool"), rule = unique("rule");
        insert("cloud_server", "id, account_id, instance_uuid, instance_status", server, account, unique("uuid"), "Running");
        insert("vm_cloud_server", "cloud_server_id, apply_user", server, "admin");
        insert("cloud_server_credential", "id, cloud_server_id, username", unique("credential"), server, "root");
        insert("tag_mapping", "id, resource_id, resource_type, tag_key, tag_value_id", unique("tag-mapping"), server, "VIRTUALMACHINE", "k", "v");
        insert("ip_pool_account", "id, cloud_account_id, ip_pool_id", unique("pool-account"), account, ipPool);
        // This ip pool row hangs off an unrelated network. It is reached only through the
        // account's ip_pool_account row, so it checks that removal follows the pool too.
        insert("network_ip_pool", "id, cloud_network_id, ip_pool_id", unique("network-ip-pool"), unique("net"), ipPool);
        insert("resource_pool", "id, name, account_id", pool, pool, account);
        insert("resource_pool_tag_mapping", "resource_pool_id, tag_key", pool, "tag");
        insert("resource_pool_permission", "id, resource_pool_id, source_id, type", unique("pool-permission"), pool, "default-workspace", "WORKSPACE");
        // An enabled auto resource-pool rule of the account, with its tag mapping below.
        insert("vm_auto_resource_pool_rule", "id, account_id, status", rule, account, true);
        insert("vm_auto_resource_pool_rule_tag_mapping", "auto_resource_pool_rule_id, tag_key", rule, "tag");
        assertEquals(3, count("select count(*) from cloud_host where account_id = ?", account));

        // A DELETED status makes the listener remove the account and everything tied to it.
        publishAccount(account, "DELETED", "success");
        // Waiting for the account row itself to disappear before checking the related tables.
        await("the account's removal", () -> count("select count(*) from cloud_account where id = ?", account) == 0);

        // Tables keyed directly by account_id.
        for (String table : new String[]{"cloud_host", "cloud_server", "cloud_image", "cloud_datastore", "cloud_disk", "cloud_cluster",
                "cloud_alarm", "cloud_event", "resource_pool", "vm_auto_resource_pool_rule", "vsphere_datastore",
                "cloud_datastore_host_mapping", "cloud_datastore_cluster_mapping", "cloud_host_network_mapping"}) {
            assertEquals(0, count("select count(*) from " + table + " where account_id = ?", account), table);
        }
        // Each entry is a table, its column and the value: rows tied to the account through a
        // credential id, an ip pool, the server, the resource pool or the rule.
        String[][] related = {{"cloud_network", "cloud_credential_id", account}, {"cloud_cluster_network_mapping", "cloud_credential_id", account},
                {"ip_pool_account", "cloud_account_id", account}, {"network_ip_pool", "ip_pool_id", ipPool},
                {"vm_cloud_server", "cloud_server_id", server}, {"cloud_server_credential", "cloud_server_id", server},
                {"tag_mapping", "resource_id", server}, {"resource_pool_tag_mapping", "resource_pool_id", pool},
                {"resource_pool_permission", "resource_pool_id", pool}, {"vm_auto_resource_pool_rule_tag_mapping", "auto_resource_pool_rule_id", rule}};
        for (String[] rows : related) {
            assertEquals(0, count("select count(*) from " + rows[0] + " where " + rows[1] + " = ?", rows[2]), rows[0]);
        }
    }

    @Test
    void credentialCheckQueuesValidAccountsForSyncAndMarksTheOthersInvalid() throws Exception {
        // A working credential stored as INVALID: the check must turn it VALID and queue it.
        String valid = newAccount(VSPHERE_CREDENTIAL, "INVALID", "error");
        // A rejected credential stored as VALID: the check must mark it INVALID with sync_status
        // error.
        String invalid = newAccount(WRONG_CREDENTIAL, "VALID", "success");
        // Currently syncing: the check must leave it as it is, even with a rejected credential.
        String syncing = newAccount(WRONG_CREDENTIAL, "VALID", "sync");
        try {
            // The check runs in this thread, so statuses can be read right after it returns.
            syncCloudResourceJob.syncCloudResource();
            // Every account of the plugin the check left queued, including accounts of other
            // tests. All of them are awaited below, so no sync outlives this test.
            List<String> queued = jdbcTemplate.queryForList("select id from cloud_account where plugin_name = ?"
                    + " and status = 'VALID' and sync_status = 'pending'", String.class, PLUGIN);
            assertEquals("INVALID error", one("select concat(status, ' ', sync_status) from cloud_account where id = ?", invalid));
            // An account in sync status is skipped by the check.
            assertEquals("VALID sync", one("select concat(status, ' ', sync_status) from cloud_account where id = ?", syncing));
            // the valid account is published on cloud_account and synced by the module
            awaitSyncEnd(valid);
            assertEquals("VALID success", one("select concat(status, ' ', sync_status) from cloud_account where id = ?", valid));
            assertEquals(3, count("select count(*) from cloud_host where account_id = ?", valid));
            // every account the check queued is synced
            for (String id : queued) {
                awaitSyncEnd(id);
            }
        } finally {
            // The syncing account never leaves sync status, so it is removed here.
            jdbcTemplate.update("delete from cloud_account where id = ?", syncing);
        }
    }

    @Test
    void accountsLeftSyncingOrQueuedAreSyncedAtStart() throws Exception {
        // No other sync may still be running when the start-up logic is rerun below, since that
        // logic picks up accounts in sync status, as the interrupted account shows.
        awaitNoSyncRunning();
        // Left in sync status, as after a stop during a sync: start-up must sync it again.
        String interrupted = newAccount(VSPHERE_CREDENTIAL, "VALID", "sync");
        String queued = newAccount(VSPHERE_CREDENTIAL, "VALID", "pending");
        String done = newAccount(VSPHERE_CREDENTIAL, "VALID", "success");

        // Reruns the start-up hook with a refresh event built from the running context.
        commonConfig.initCloudAccountSync(new ContextRefreshedEvent(applicationContext));
        awaitSyncEnd(interrupted);
        awaitSyncEnd(queued);
        assertEquals("success", syncStatus(interrupted));
        assertEquals("success", syncStatus(queued));
        assertEquals(3, count("select count(*) from cloud_host where account_id = ?", interrupted));
        // An account already in success status is not synced at start, so it has no hosts.
        assertEquals("success", syncStatus(done));
        assertEquals(0, count("select count(*) from cloud_host where account_id = ?", done));
    }
}
