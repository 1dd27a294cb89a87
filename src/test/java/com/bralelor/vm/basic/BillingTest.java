/*
 * Exercises the hourly charge and the price job through admin endpoints. Each test inserts
 * cloud_server rows (with no VM row) and tags them with tag_mapping rows. It then notes how many
 * items billingService.getCharged() already holds, calls the endpoint, and inspects only the items
 * added after that count whose billingTags mention the test's tag mapping id. This keeps charges
 * for other servers or from other tests out of the assertions. The price row the charge needs is
 * either found already or inserted by price(), and cleanUp removes it along with the tag mappings.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.service.BillingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hourly charge of running VMs, triggered by hand; the price calculation, which charges nothing. */
class BillingTest extends BasicTestSupport {

    @Autowired
    private BillingService billingService;

    /**
     * Id of the vm_price_policy row inserted by price(). It stays null when a complete row already
     * existed, so cleanUp deletes only a row this test made.
     */
    private String policy;
    private final List<String> tagMappings = new ArrayList<>();

    /** The vSphere platform's per-resource price: the existing one, or one made for the test. */
    @BeforeEach
    void price() {
        // A row is inserted only when none has all three prices. The inserted one gives hourly() =
        // 0.5*2 + 0.25*4 + 0.01*40 = 2.4.
        if (hourly() == null) {
            policy = unique("price");
            insert("vm_price_policy", Map.of("id", policy, "platform", "bralelor-vsphere-plugin", "cpu", 0.5, "memory", 0.25, "disk", 0.01));
        }
    }

    /** What a VM of 2 CPUs, 4 GB memory and 40 GB disk costs an hour. */
    private BigDecimal hourly() {
        // The sum is computed in SQL; if several rows match, the extractor reads only the first,
        // and returns null when none match.
        return jdbcTemplate.query("select cpu * 2 + memory * 4 + disk * 40 from vm_price_policy where platform = 'bralelor-vsphere-plugin'"
                + " and cpu is not null and memory is not null and disk is not null", rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }

    @AfterEach
    void cleanUp() {
        if (policy != null) {
            jdbcTemplate.update("delete from vm_price_policy where id = ?", policy);
        }
        tagMappings.forEach(id -> jdbcTemplate.update("delete from tag_mapping where id = ?", id));
    }

    private String server(String status) throws Exception {
        // The 2 CPUs, 4 memory and 40 disk match the factors in hourly(), so the expected
        // usageCost is exactly hourly().
        return server(Map.of("account_id", syncedAccountId(), "instance_status", status, "region", "Datacenter", "cpu", 2, "memory", 4, "disk", 40,
                "workspace_id", "default-workspace"), null);
    }

    /** The items charged since the given count, as JSON, that are for the server (known by its tag mapping). */
    private List<JSONObject> chargedFor(int since, String tagMapping) {
        // A copy is taken so that subList works on a snapshot. Starting at since skips every item
        // charged before the endpoint call.
        List<Object> charged = new ArrayList<>(billingService.getCharged());
        // Each item is round-tripped through JSON so its fields can be read by name whatever its
        // class. The tag filter is a substring match of the mapping id against the serialized
        // billingTags.
        return charged.subList(since, charged.size()).stream().map(item -> JSON.parseObject(JSON.toJSONString(item)))
                .filter(item -> JSON.toJSONString(item.get("billingTags")).contains(tagMapping)).collect(Collectors.toList());
    }

    private String tag(String server) {
        String mapping = unique("tm");
        insert("tag_mapping", Map.of("id", mapping, "resource_id", server, "resource_type", "VIRTUALMACHINE", "tag_key", "cost-center", "tag_value_id", "cc-7"));
        tagMappings.add(mapping);
        return mapping;
    }

    @Test
    void chargingBillsAnHourOfEveryPricedRunningVm() throws Exception {
        String running = server("Running");
        String stopped = server("Stopped");
        String runningTag = tag(running);
        String stoppedTag = tag(stopped);
        // Taken after the fixtures exist and right before the call, so only items from this call
        // are inspected.
        int before = billingService.getCharged().size();

        getAsAdmin("/bill/calculate");

        List<JSONObject> items = chargedFor(before, runningTag);
        assertEquals(1, items.size());
        JSONObject item = items.get(0);
        assertEquals(running, item.getJSONObject("billingResource").getString("resourceId"));
        assertEquals("Virtual Machine", item.getJSONObject("billingResource").getString("resourceType"));
        assertEquals("default-workspace", item.getString("workspaceId"));
        assertEquals("default-organization", item.getString("organizationId"));
        assertEquals("HOURLY", item.getString("billingRollupType"));
        JSONObject usage = item.getJSONArray("billingUsages").getJSONObject(0);
        // compareTo ignores scale, so 2.4 and 2.40 count as equal; the usage JSON is shown if the
        // check fails.
        assertEquals(0, hourly().compareTo(usage.getBigDecimal("usageCost")), usage.toJSONString());
        // The usage quantity is exactly one hour.
        assertEquals(0, BigDecimal.ONE.compareTo(usage.getBigDecimal("usageQuality")));
        assertEquals("Running Hours", usage.getString("usageType"));
        assertTrue(usage.getBooleanValue("cumulative"));
        assertEquals(List.of(Map.of("tagKey", "cost-center", "tagValueId", "cc-7", "tagMappingId", runningTag)),
                item.getJSONArray("billingTags").toJavaList(Map.class));
        // The stopped server is tagged too, so any item charged for it would be found here.
        assertEquals(List.of(), chargedFor(before, stoppedTag), "a stopped VM is not charged");
    }

    @Test
    void calculatingThePriceChargesNothing() throws Exception {
        String runningTag = tag(server("Running"));
        int before = billingService.getCharged().size();

        // The price job answers "ok" and adds no charged item for the tagged running server.
        assertEquals("ok", getAsAdmin("/job/calculatePrice"));
        assertEquals(List.of(), chargedFor(before, runningTag));
    }
}
