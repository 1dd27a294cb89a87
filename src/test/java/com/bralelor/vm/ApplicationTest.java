/*
 * Checks end to end that syncing a vSphere cloud account fills the module's inventory tables.
 */
package com.bralelor.vm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationTest extends VmTestSupport {

    @Test
    void accountMessageSyncsTheCloudInventory() throws Exception {
        String accountId = syncedAccountId();
        assertTrue(jdbcTemplate.queryForObject("select count(*) from cloud_host where account_id = ?", Integer.class, accountId) > 0);
        // Exactly two clusters are expected for the account; the network table is keyed by
        // cloud_credential_id, which holds the account id.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from cloud_cluster where account_id = ?", Integer.class, accountId));
        assertTrue(jdbcTemplate.queryForObject("select count(*) from cloud_image where account_id = ?", Integer.class, accountId) > 0);
        assertTrue(jdbcTemplate.queryForObject("select count(*) from cloud_network where cloud_credential_id = ?", Integer.class, accountId) > 0);
    }
}
