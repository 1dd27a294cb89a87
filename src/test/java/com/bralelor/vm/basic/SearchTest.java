/*
 * Checks that the region and OS search lists come from cloud_server rows. Under one fresh suffix
 * it inserts two live servers sharing a region and OS, plus a Deleted server with its own, then
 * reads the lists back as plain column values.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The regions and the operating systems of the servers, for the search filters. */
class SearchTest extends BasicTestSupport {
    private void server(String status, String region, String os) {
        // No VM row is inserted; the support class deletes the cloud_server rows after the test.
        server(Map.of("account_id", "search-account", "instance_status", status, "region", region, "os", os), null);
    }

    private static List<String> values(String body, String column) {
        return JSON.parseArray(body).stream().map(r -> ((JSONObject) r).getString(column)).collect(Collectors.toList());
    }

    @Test
    void regionsAndSystemsOfServersNotDeletedAreListedOnce() throws Exception {
        String id = unique();
        server("Running", "region-" + id, "os-" + id);
        server("Stopped", "region-" + id, "os-" + id);
        server("Deleted", "gone-region-" + id, "gone-os-" + id);

        List<String> regions = values(getAsAdmin("/search/region/all"), "region");
        // The two live servers share one region, which must be listed exactly once; the whole list
        // goes into the failure message.
        assertEquals(1, regions.stream().filter(("region-" + id)::equals).count(), regions.toString());
        // The Deleted server's region must not be listed.
        assertTrue(!regions.contains("gone-region-" + id));
        List<String> systems = values(getAsAdmin("/search/os/all"), "os");
        assertEquals(1, systems.stream().filter(("os-" + id)::equals).count(), systems.toString());
        assertTrue(!systems.contains("gone-os-" + id));
    }
}
