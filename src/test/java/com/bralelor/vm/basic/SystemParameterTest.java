/*
 * Checks the admin endpoints for the VM expiry policy, and the lookup of one system parameter by
 * key. The tests compare what the endpoints return with the system_parameter rows, which they read
 * directly through jdbcTemplate. save runs before each test and takes a snapshot of every
 * vm.expire.* row. restore writes those rows back afterward, so the policy posted by one test
 * cannot leak into another. stored reads a single value for the assertions.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Read the expiry policy, change it, read a system parameter by key. */
class SystemParameterTest extends BasicTestSupport {
    /**
     * Holds the key and value of every vm.expire.* row as found before the test. restore writes
     * back only these keys, so a key that a test creates and that did not exist before is left in
     * place.
     */
    private List<Map<String, Object>> saved;

    /** The expiry policy is global: each test puts back what was stored. */
    @BeforeEach
    void save() {
        saved = jdbcTemplate.queryForList("select param_key, param_value from system_parameter where param_key like 'vm.expire.%'");
    }

    @AfterEach
    void restore() {
        // Rows are matched by key only, and each value is written back exactly as it was read.
        saved.forEach(row -> jdbcTemplate.update("update system_parameter set param_value = ? where param_key = ?", row.get("param_value"), row.get("param_key")));
    }

    /**
     * Spring's queryForObject throws when no row matches instead of returning null, so only keys
     * that already exist are passed here.
     */
    private String stored(String key) {
        return jdbcTemplate.queryForObject("select param_value from system_parameter where param_key = ?", String.class, key);
    }

    @Test
    void thePolicyIsStoredAndReadBack() throws Exception {
        JSONObject policy = new JSONObject();
        policy.put("expireOperation", "stop");
        policy.put("expireNoticeDay", List.of(3, 7));
        policy.put("expireNoticeAll", true);
        policy.put("expireNoticeUser", false);
        // The spaces before and after the addresses test trimming: the assertions below expect
        // both addresses stored and read back without them.
        policy.put("expireNoticeOthers", List.of(" ops@example.com", "audit@example.org "));
        postAsAdmin("/system/parameter/expire/update", policy);

        assertEquals("stop", stored("vm.expire.operation"));
        // A list is stored as its bracketed text joined with a comma and a space, so 3 and 7
        // become "[3, 7]". The info endpoint turns it back into a JSON array.
        assertEquals("[3, 7]", stored("vm.expire.notice.day"));
        assertEquals("[ops@example.com, audit@example.org]", stored("vm.expire.notice.other"));
        JSONObject read = JSON.parseObject(getAsAdmin("/system/parameter/expire/info"));
        assertEquals("stop", read.getString("expireOperation"));
        assertEquals(List.of(3, 7), read.getJSONArray("expireNoticeDay"));
        assertEquals(true, read.getBoolean("expireNoticeAll"));
        assertEquals(false, read.getBoolean("expireNoticeUser"));
        assertEquals(List.of("ops@example.com", "audit@example.org"), read.getJSONArray("expireNoticeOthers"));

        // only the fields given are changed
        postAsAdmin("/system/parameter/expire/update", Map.of("expireOperation", "non_stop"));
        assertEquals("non_stop", stored("vm.expire.operation"));
        assertEquals("[3, 7]", stored("vm.expire.notice.day"));
    }

    @Test
    void anInvalidPolicyIsRefusedAndNothingStored() throws Exception {
        // Both values are captured before any failing post, so the checks below can prove that no
        // rejected request stored any part of its policy.
        String days = stored("vm.expire.notice.day");
        String others = stored("vm.expire.notice.other");
        // This request pairs a valid day list with a bad address. The day must still be unchanged
        // afterwards, so the whole request has to be rejected before any field is written.
        failure(() -> postAsAdmin("/system/parameter/expire/update", Map.of("expireNoticeDay", List.of(5), "expireNoticeOthers", List.of("not-an-address"))));
        // A day list that contains 0 is refused as well.
        failure(() -> postAsAdmin("/system/parameter/expire/update", Map.of("expireNoticeDay", List.of(5, 0))));
        assertEquals(days, stored("vm.expire.notice.day"));
        assertEquals(others, stored("vm.expire.notice.other"));

        // A plain USER session is refused even when its day list on its own would be accepted.
        MockHttpSession user = userSession("USER", "default-workspace");
        failure(() -> postAs(user, "/system/parameter/expire/update", Map.of("expireNoticeDay", List.of(5))));
        assertEquals(days, stored("vm.expire.notice.day"));
    }

    @Test
    void aParameterIsReadByItsKey() throws Exception {
        assertEquals(stored("self.service.order.windowTime"), getAsAdmin("/system/parameter/self.service.order.windowTime"));
        // The key is made unique per run, so it cannot exist. The endpoint answers with an empty
        // body instead of an error.
        assertEquals("", getAsAdmin("/system/parameter/no.such." + unique()));
    }
}
