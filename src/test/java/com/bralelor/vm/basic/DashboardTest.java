/*
 * Checks the dashboard endpoints against order and server rows inserted by each test. The first
 * test works in a random one-hour window with a fresh organization and one workspace, so it can
 * assert exact counts. The second test uses default-workspace, where other data is unknown, so it
 * compares readings taken before and after its inserts. Orders are deleted by cleanUp; servers are
 * removed by the support class.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The VM dashboard's pie charts, trend lines and counters. */
class DashboardTest extends BasicTestSupport {
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final List<String> orders = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // The table name is backquoted because order is an SQL keyword.
        orders.forEach(id -> jdbcTemplate.update("delete from `order` where id = ?", id));
    }

    private void order(String workspace, String status, long createTime) {
        String id = unique("ord");
        insert("`order`", Map.of("id", id, "type", "CREATE", "status", status, "workspace_id", workspace, "create_time", createTime));
        orders.add(id);
    }

    private void server(String workspace, String status, long createTime, long expiredTime) {
        // Every server gets a vm_cloud_server row carrying expired_time; 0 is passed where expiry
        // is not under test.
        server(Map.of("account_id", "dash-account", "instance_status", status, "workspace_id", workspace, "create_time", createTime),
                Map.of("expired_time", expiredTime));
    }

    private static Map<String, Integer> chart(String body) {
        // Maps each groupName to its value. A repeated groupName makes toMap throw
        // IllegalStateException, which fails the test.
        return JSON.parseArray(body).stream().map(c -> (JSONObject) c).collect(Collectors.toMap(c -> c.getString("groupName"), c -> c.getIntValue("value")));
    }

    @Test
    void piesAndCountersCoverTheDateRange() throws Exception {
        String org = organization(1);
        String ws = org + "-w1";
        // a range of one hour in 1999-2001 that no other test writes to
        long start = 920_000_000_000L + ThreadLocalRandom.current().nextLong(0, 60_000_000_000L);
        // end lies 3,600,000 ms, one hour, after start.
        long end = start + 3_600_000;
        order(ws, "UNCHECKED", start);
        order(ws, "REJECTED", start + 10);
        // Orders at start, start + 10 and end are inside the range and the one at end + 1 is not,
        // so three orders are expected: both bounds are inclusive.
        order(ws, "FINISHED", end);
        order(ws, "FINISHED", end + 1);
        server(ws, "Running", start + 1, 0);
        server(ws, "Stopped", start + 2, 0);
        server(ws, "Deleted", start + 3, 0);
        // The servers at start + 1 to start + 3 fall in the range; the one at start - 1 must not
        // be counted.
        server(ws, "Running", start - 1, 0);
        Map<String, Object> range = Map.of("start", String.valueOf(start), "end", String.valueOf(end));

        assertEquals(Map.of("Org " + org, 3), chart(postAsAdmin("/dashboard/org_order/chartInfo", range)));
        // All three servers in range count per organization, including the Deleted one.
        assertEquals(Map.of("Org " + org, 3), chart(postAsAdmin("/dashboard/org_machine/chartInfo", range)));
        // The VM status chart leaves out Deleted servers and the Running server created before
        // start.
        assertEquals(Map.of("Running", 1, "Stopped", 1), chart(postAsAdmin("/dashboard/vm/chartInfo", range)));

        JSONObject counters = JSON.parseObject(postAsAdmin("/dashboard/dataInfo", range));
        assertEquals(3, counters.getIntValue("orderCount"));
        // The UNCHECKED order counts as awaiting approval and the REJECTED order as rejected.
        assertEquals(1, counters.getIntValue("approvalOrderCount"));
        assertEquals(1, counters.getIntValue("rejectedOrderCount"));
        assertEquals(3, counters.getIntValue("newMachineCount"));
    }

    @Test
    void countersAndTrendsFollowWhatIsNew() throws Exception {
        // The range covers only the first millisecond of epoch time. The test expects
        // expireServeCount to change with servers created now anyway.
        Map<String, Object> range = Map.of("start", "0", "end", "1");
        int expiring = JSON.parseObject(postAsAdmin("/dashboard/dataInfo", range)).getIntValue("expireServeCount");
        int orderPoints = sum(postAsAdmin("/dashboard/order_trend/lineChartInfo", Map.of("type", "month")));
        int machines = sum(postAsAdmin("/dashboard/machine_trend/lineChartInfo", Map.of("type", "year")));

        long now = System.currentTimeMillis();
        order("default-workspace", "UNCHECKED", now);
        order("default-workspace", "FINISHED", now);
        server("default-workspace", "Running", now, now + 2 * DAY);
        server("default-workspace", "Deleted", now, now + 2 * DAY);
        // The servers expire in 2, 2 and 10 days. Only the non-deleted one inside 7 days is
        // expected to add to the count.
        server("default-workspace", "Stopped", now, now + 10 * DAY);

        assertEquals(expiring + 1, JSON.parseObject(postAsAdmin("/dashboard/dataInfo", range)).getIntValue("expireServeCount"),
                "one more server, not deleted, expires within 7 days");
        // Both new orders, whatever their status, add to the month trend.
        assertEquals(orderPoints + 2, sum(postAsAdmin("/dashboard/order_trend/lineChartInfo", Map.of("type", "month"))));
        // All three new servers, the Deleted one included, add to the year trend.
        assertEquals(machines + 3, sum(postAsAdmin("/dashboard/machine_trend/lineChartInfo", Map.of("type", "year"))));
    }

    private static int sum(String body) {
        JSONArray points = JSON.parseArray(body);
        // Sums value over all points; a point without value reads as 0 through getIntValue.
        return points.stream().mapToInt(p -> ((JSONObject) p).getIntValue("value")).sum();
    }
}
