/*
 * Checks the metric jobs of SyncCloudResourceJob: each is called directly, and its output is read
 * from the CloudResourceMetricPusher by resource id once it shows up there. Accounts are synced
 * first through syncedNewAccount, so the cloud_datastore, cloud_host, cloud_server and cloud_disk
 * rows that metrics are keyed by exist. Tests needing a machine clone it before the account sync,
 * so the sync picks it up, and remove it in finally.
 */
package com.bralelor.vm.auto;

import com.bralelor.commons.server.service.pushgateway.CloudResourceMetricPusher;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.vm.job.SyncCloudResourceJob;

import io.prometheus.client.Collector;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Datastore, host and machine, and disk metrics, pushed through the push gateway stand-in. */
class MetricSyncTest extends AutoTestSupport {

    @Autowired
    private SyncCloudResourceJob syncCloudResourceJob;
    @Autowired
    private CloudResourceMetricPusher cloudResourceMetricPusher;

    private void awaitPushed(String resourceId) throws InterruptedException {
        // The metrics arrive after the job call returns, so the test polls until something is
        // stored for the resource.
        await("the metrics of " + resourceId, () -> cloudResourceMetricPusher.getPushed(resourceId) != null);
    }

    /**
     * Gives the first sample of the family with that metric name, and fails naming the metric and
     * resource when there is none.
     */
    private Collector.MetricFamilySamples.Sample sample(String resourceId, String metric) {
        return cloudResourceMetricPusher.getPushed(resourceId).stream().filter(family -> family.name.equals(metric))
                .flatMap(family -> family.samples.stream()).findFirst().orElseThrow(() -> new AssertionError(metric + " of " + resourceId));
    }

    private static String label(Collector.MetricFamilySamples.Sample sample, String name) {
        // Finds the label by the position of its name in labelNames. A missing name gives index
        // -1, and get then throws.
        return sample.labelValues.get(sample.labelNames.indexOf(name));
    }

    @Test
    void datastoreMetricsArePushedPerDatastoreInGigabytes() throws Exception {
        String account = syncedNewAccount();
        // ds-a-shared is the datastore the cloud reports as datastore-31.
        String store = one("select id from cloud_datastore where account_id = ? and datastore_name = 'ds-a-shared'", account);

        syncCloudResourceJob.syncCloudDatastoreMetricService();
        awaitPushed(store);
        Collector.MetricFamilySamples.Sample total = sample(store, "datastore_total_space");
        // The total is 4096 GB, and free plus used must add up to it within 0.01.
        assertEquals(4096.0, total.value);
        assertEquals(account, label(total, "accountId"));
        assertEquals(4096.0, sample(store, "datastore_free_size").value + sample(store, "datastore_space_used").value, 0.01);
    }

    @Test
    void hostAndMachineUsageIsStoredAndPushed() throws Exception {
        // Cloned before the account sync, so the sync writes its server and disk rows.
        F2CInstance machine = newMachine(unique("vm"));
        try {
            String account = syncedNewAccount();
            String server = one("select id from cloud_server where account_id = ? and instance_uuid = ?", account, machine.getInstanceUuid());
            String host = one("select id from cloud_host where account_id = ? and host_name = 'esxi-a1.local'", account);

            syncCloudResourceJob.syncHostServerMetricService();
            // All three hosts must have both usages stored.
            await("the usage of the hosts", () -> count("select count(*) from cloud_host where account_id = ?"
                    + " and cpu_usage is not null and memory_usage is not null", account) == 3);
            await("the usage of the machine", () -> one("select memory_usage from cloud_server where id = ?", server) != null);
            // Usage is stored as a two-decimal string.
            assertEquals("0.00", one("select cpu_usage from cloud_server where id = ?", server));
            // the running machine takes 4 GB of the host's 256 GB
            assertTrue(Double.parseDouble(one("select memory_usage from cloud_host where id = ?", host)) >= 1.56);

            awaitPushed(server);
            awaitPushed(host);
            assertEquals(account, label(sample(server, "vm_cpu_usage"), "accountId"));
            assertTrue(sample(host, "host_memory_usage").value >= 1.56);
        } finally {
            removeMachine(machine);
        }
    }

    @Test
    void diskMetricsArePushedForDisksInUseOnly() throws Exception {
        F2CInstance machine = newMachine(unique("vm"));
        try {
            String account = syncedNewAccount();
            String disk = one("select id from cloud_disk where account_id = ? and disk_id = ?", account, machine.getInstanceUuid() + ":2000");
            // A second row with the same disk_id but status available, which must get no metrics.
            String detached = unique("disk");
            jdbcTemplate.update("insert into cloud_disk (id, account_id, disk_id, region, status) values (?, ?, ?, 'Datacenter', 'available')",
                    detached, account, machine.getInstanceUuid() + ":2000");

            syncCloudResourceJob.syncCloudDiskMetricService();
            awaitPushed(disk);
            assertEquals(0.0, sample(disk, "disk_read_iops").value);
            assertEquals(account, label(sample(disk, "disk_read_iops"), "accountId"));
            // An absence cannot be awaited, so a fixed wait gives a wrong push time to arrive
            // before the check.
            Thread.sleep(1000);
            assertNull(cloudResourceMetricPusher.getPushed(detached));
        } finally {
            removeMachine(machine);
        }
    }
}
