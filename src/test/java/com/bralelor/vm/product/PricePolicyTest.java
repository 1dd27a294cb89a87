/*
 * Drives the price policy endpoints as admin: add, update, the by-configuration and
 * by-instance-type lists, platform lookup and delete, checking rows in vm_price_policy and
 * operation_log. Because only one policy is allowed per platform, the lifecycle test first moves
 * any existing vSphere policies to a parking platform value and always moves them back in a
 * finally block. The second test only reads which platforms each pricing kind offers.
 */
package com.bralelor.vm.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Price policies. The stand-in vSphere plugin prices by resource configuration: one policy per platform. */
class PricePolicyTest extends VmTestSupport {
    private static final String VSPHERE = "bralelor-vsphere-plugin";

    @Test
    void createEditBrowseAndDeletePolicy() throws Exception {
        // policies others made for the platform are parked meanwhile
        jdbcTemplate.update("update vm_price_policy set platform = 'parked-by-PricePolicyTest' where platform = ?", VSPHERE);
        // finally restores the parked rows even when an assertion inside fails, so other tests see
        // their policies again.
        try {
            createEditBrowseAndDelete();
        } finally {
            jdbcTemplate.update("update vm_price_policy set platform = ? where platform = 'parked-by-PricePolicyTest'", VSPHERE);
        }
    }

    private void createEditBrowseAndDelete() throws Exception {
        JSONObject policy = new JSONObject().fluentPut("platform", VSPHERE).fluentPut("cpu", 0.5).fluentPut("memory", 0.25).fluentPut("disk", 0.01);
        String id = JSON.parseObject(postAsAdmin("/policy/add", policy)).getString("id");
        // Prices are stored with six decimal places, so 0.5 reads back as 0.500000;
        // BigDecimal.equals compares scale, so the exact scale matters.
        assertEquals(new BigDecimal("0.500000"), jdbcTemplate.queryForObject("select cpu from vm_price_policy where id = ?", BigDecimal.class, id));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from operation_log where resource_id = ? and operation = '新建'", Integer.class, id));
        // one policy per platform
        assertTrue(failure(() -> postAsAdmin("/policy/add", policy)).contains("已经存在此价格策略"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from vm_price_policy where platform = ?", Integer.class, VSPHERE));

        // An update carrying only id and cpu changes cpu to 0.75 and leaves memory at 0.25.
        postAsAdmin("/policy/update", new JSONObject().fluentPut("id", id).fluentPut("cpu", 0.75));
        // queryForList rows keep the select's column order, so the values come out as cpu then
        // memory.
        assertEquals(List.of(new BigDecimal("0.750000"), new BigDecimal("0.250000")), jdbcTemplate.queryForList(
                "select cpu, memory from vm_price_policy where id = ?", id).get(0).values().stream().toList());

        // a policy by instance type is listed apart from those by configuration
        String byType = UUID.randomUUID().toString();
        // Inserted directly with instance_type and instance_type_price, so this policy belongs to
        // the instance-type list.
        jdbcTemplate.update("insert into vm_price_policy (id, platform, region, instance_type, instance_type_price) values (?, 'other', 'r1', 't1', 1)", byType);
        // The page size is set to the total row count so one page holds every policy and a
        // contains check can't miss a row sitting on a later page.
        int total = jdbcTemplate.queryForObject("select count(*) from vm_price_policy", Integer.class);
        List<String> byConfig = ids(postAsAdmin("/policy/config/list/1/" + total, ""));
        List<String> byInstanceType = ids(postAsAdmin("/policy/type/list/1/" + total, ""));
        assertTrue(byConfig.contains(id) && !byConfig.contains(byType));
        assertTrue(byInstanceType.contains(byType) && !byInstanceType.contains(id));
        // A page size of 1 returns exactly one policy.
        assertEquals(1, ids(postAsAdmin("/policy/config/list/1/1", "")).size());

        getAsAdmin("/policy/delete/" + id);
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from vm_price_policy where id = ?", Integer.class, id));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from operation_log where resource_id = ? and operation = '删除'", Integer.class, id));
        // Removes the instance-type row the test inserted itself.
        getAsAdmin("/policy/delete/" + byType);
    }

    @Test
    void platformsOfAPricingKind() throws Exception {
        JSONArray byConfiguration = JSON.parseArray(getAsAdmin("/policy/platforms/resourceConfiguration"));
        assertTrue(byConfiguration.stream().anyMatch(p -> VSPHERE.equals(((JSONObject) p).getString("name"))));
        // Checks the raw response text, so the vSphere name must not appear anywhere in it.
        assertFalse(getAsAdmin("/policy/platforms/instanceType").contains(VSPHERE));
    }
}
