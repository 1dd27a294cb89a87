/*
 * Checks the quota endpoints against rows written straight into the database, so each test can
 * read back exactly what the service stored. Before each test the shared default-quota rows are
 * renamed out of reach, and an organization with two workspaces is created. After each test the
 * rows the test wrote under the default keys are deleted, and the renamed rows get their keys
 * back. The tests then cover three areas: the limits a workspace or organization may hold relative
 * to the other, the usage counted from cloud servers, and which roles may read or change a quota.
 */
package com.bralelor.vm.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.VmTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Quotas of organizations and workspaces. The default quotas are shared by the whole program, so the rows
 * others saved are parked while a test runs and put back afterwards.
 */
class QuotaTest extends VmTestSupport {
    /**
     * Prefix put in front of the keys of the default-quota rows while a test runs. It is 20
     * characters long, so restoreDefaults takes the key from character 21 on (SQL substring counts
     * from 1), which gives back the key exactly as it was.
     */
    private static final String PARKED = "parked-by-QuotaTest:";

    private String org;
    private String ws1;
    private String ws2;

    @BeforeEach
    void parkDefaultsAndMakeAnOrganization() {
        // With the defaults renamed, the service finds no saved default and falls back to its
        // built-in one (vmCount 0, 3 snapshots), which viewAndSetDefaultQuotas and the ws2 check
        // in viewQuotasAndUsage rely on.
        jdbcTemplate.update("update vm_configuration set `key` = concat(?, `key`) where `key` in ('workspace_default_quota_setting', 'org_default_quota_setting')", PARKED);
        org = unique("quota-org");
        ws1 = unique("quota-ws");
        ws2 = unique("quota-ws");
        jdbcTemplate.update("insert into organization (id, name) values (?, ?)", org, org);
        // Both workspaces belong to org, so their quotas are summed against the organization's
        // quota.
        jdbcTemplate.update("insert into workspace (id, name, organization_id) values (?, ?, ?), (?, ?, ?)", ws1, ws1, org, ws2, ws2, org);
    }

    @AfterEach
    void restoreDefaults() {
        // Must run before the unparking update: otherwise a default the test saved would sit
        // beside the restored row under the same key.
        jdbcTemplate.update("delete from vm_configuration where `key` in ('workspace_default_quota_setting', 'org_default_quota_setting')");
        jdbcTemplate.update("update vm_configuration set `key` = substring(`key`, ?) where `key` like concat(?, '%')", PARKED.length() + 1, PARKED);
    }

    /**
     * Builds the request body for every save endpoint, with the limits in the same order
     * limitsAndUsage reads them back. vmAllocateResourceIfExceed is always "NO" here.
     */
    private static JSONObject quota(long vmCount, long cpu, long memory, long disk, int snapshots) {
        return new JSONObject().fluentPut("vmCount", vmCount).fluentPut("vmCpuCount", cpu).fluentPut("vmMemSize", memory)
                .fluentPut("vmDiskSize", disk).fluentPut("vmSnapshotCount", snapshots).fluentPut("vmAllocateResourceIfExceed", "NO");
    }

    /**
     * The instance status decides whether the server counts toward usage; viewQuotasAndUsage shows
     * that "Deleted" servers are left out.
     */
    private void server(String workspaceId, int cpu, int memory, int disk, String status) {
        jdbcTemplate.update("insert into cloud_server (id, instance_name, instance_status, workspace_id, cpu, memory, disk) values (?, ?, ?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), unique("vm"), status, workspaceId, cpu, memory, disk);
    }

    /**
     * Returns the four limits followed by the four used amounts, so one list comparison checks a
     * whole quota view.
     */
    private static List<Long> limitsAndUsage(String quota) {
        JSONObject q = JSON.parseObject(quota);
        return List.of(q.getLong("vmCount"), q.getLong("vmCpuCount"), q.getLong("vmMemSize"), q.getLong("vmDiskSize"),
                q.getLong("vmCountUsed"), q.getLong("vmCpuCountUsed"), q.getLong("vmMemSizeUsed"), q.getLong("vmDiskSizeUsed"));
    }

    /**
     * Organization quotas are also stored with the organization id in workspace_id (see the
     * org_quota_setting query below), so this counts override rows for whichever id is given.
     */
    private int overrides(String id) {
        return jdbcTemplate.queryForObject("select count(*) from vm_configuration where workspace_id = ?", Integer.class, id);
    }

    @Test
    void setOrganizationAndWorkspaceQuotas() throws Exception {
        postAsAdmin("/quota/org/save/" + org, quota(10, 20, 40, 400, 5));
        postAsAdmin("/quota/save/" + ws1, quota(4, 8, 16, 200, 5));
        assertEquals(1, overrides(ws1));

        // the workspaces together must stay within the organization
        assertTrue(failure(() -> postAsAdmin("/quota/save/" + ws2, quota(7, 1, 1, 1, 3))).contains("组织虚拟机配额必须大于工作空间虚拟机配额总和"));
        // 4 + 6 = 10 fits the VM limit, but 6 snapshots exceeds the organization's 5.
        assertTrue(failure(() -> postAsAdmin("/quota/save/" + ws2, quota(6, 12, 24, 200, 6))).contains("工作空间快照数配额不能多于所属组织配额"));
        postAsAdmin("/quota/save/" + ws2, quota(6, 12, 24, 200, 3));
        assertEquals(1, overrides(ws2));
        // Lowering the organization to 9 VMs would fall below the workspaces' 4 + 6 = 10.
        assertTrue(failure(() -> postAsAdmin("/quota/org/save/" + org, quota(9, 20, 40, 400, 5))).contains("组织虚拟机配额必须大于工作空间虚拟机配额总和"));
        // The organization may not allow fewer snapshots than its largest workspace, which is ws1
        // with 5.
        assertTrue(failure(() -> postAsAdmin("/quota/org/save/" + org, quota(10, 20, 40, 400, 4))).contains("组织快照数配额不能少于下属工作空间配额的最大值"));
        postAsAdmin("/quota/org/save/" + org, quota(12, 20, 40, 400, 5));
        // The organization quota is stored under the key org_quota_setting, with the organization
        // id in workspace_id.
        assertEquals(12, JSON.parseObject(jdbcTemplate.queryForObject("select value from vm_configuration where workspace_id = ? and `key` = 'org_quota_setting'",
                String.class, org)).getIntValue("vmCount"));

        // back to the default: the override goes
        postAsAdmin("/quota/save/" + ws2, new JSONObject().fluentPut("vmDefaultSetting", true).fluentPut("vmAllocateResourceIfExceed", "DEFAULT"));
        // Saving with vmDefaultSetting removes only ws2's row; ws1's override stays in place.
        assertEquals(0, overrides(ws2));
        assertEquals(1, overrides(ws1));
    }

    @Test
    void viewQuotasAndUsage() throws Exception {
        server(ws1, 2, 4, 40, "Running");
        server(ws1, 4, 8, 60, "Stopped");
        server(ws1, 8, 16, 100, "Deleted");
        server(ws2, 1, 2, 20, "Running");
        postAsAdmin("/quota/org/save/" + org, quota(10, 20, 40, 400, 5));
        postAsAdmin("/quota/save/" + ws1, quota(4, 8, 16, 200, 5));

        // ws1 usage counts the Running and Stopped servers but not the Deleted one: 1+1 VMs, 2+4
        // CPUs, 4+8 memory, 40+60 disk.
        assertEquals(List.of(4L, 8L, 16L, 200L, 2L, 6L, 12L, 100L), limitsAndUsage(getAsAdmin("/quota/workspace/" + ws1)));
        // The organization's usage adds ws2's server to ws1's: 3 VMs, 7 CPUs, 14 memory, 120 disk.
        assertEquals(List.of(10L, 20L, 40L, 400L, 3L, 7L, 14L, 120L), limitsAndUsage(getAsAdmin("/quota/org/" + org)));
        // no override: the default quota, with the usage
        assertEquals(List.of(0L, 0L, 0L, 0L, 1L, 1L, 2L, 20L), limitsAndUsage(getAsAdmin("/quota/workspace/" + ws2)));

        assertEquals(List.of(ws1, ws2).stream().sorted().toList(), JSON.parseArray(getAsAdmin("/quota/org/workspaces/" + org)).stream()
                .map(w -> ((JSONObject) w).getString("id")).sorted().toList());
        // An unknown organization yields an empty array rather than an error.
        assertEquals("[]", getAsAdmin("/quota/org/workspaces/no-such-org"));

        // the organization list, filtered by name and by whether the quota is the default one
        String plain = unique("quota-org");
        jdbcTemplate.update("insert into organization (id, name) values (?, ?)", plain, plain);
        // Other organizations may share the "quota-org" prefix, so only this test's two ids are
        // kept. The organization with a saved quota counts as non-default, and the one without
        // counts as default.
        assertEquals(List.of(org), orgs("quota-org", "nonDefault").stream().filter(id -> id.equals(org) || id.equals(plain)).toList());
        assertEquals(List.of(plain), orgs("quota-org", "default").stream().filter(id -> id.equals(org) || id.equals(plain)).toList());
        // An empty description applies no default filter, and the unique name matches one
        // organization.
        assertEquals(List.of(org), orgs(org, ""));
    }

    /**
     * Asks for page 1 with 1000 rows, so this test's organizations are on it.
     */
    private List<String> orgs(String name, String description) throws Exception {
        return JSON.parseObject(postAsAdmin("/quota/org/list/1/1000", new JSONObject().fluentPut("name", name).fluentPut("description", description)))
                .getJSONArray("listObject").stream().map(o -> ((JSONObject) o).getString("id")).toList();
    }

    @Test
    void viewAndSetDefaultQuotas() throws Exception {
        JSONObject builtIn = JSON.parseObject(getAsAdmin("/quota/default"));
        // With the saved defaults parked, this is the built-in workspace default.
        assertEquals(List.of(0L, 3L, true), List.of(builtIn.getLong("vmCount"), builtIn.getLong("vmSnapshotCount"), builtIn.getBoolean("vmDefaultSetting")));
        assertEquals(3, JSON.parseObject(getAsAdmin("/quota/org/default")).getIntValue("vmSnapshotCount"));

        // a workspace default may not allow more snapshots than the organization default, nor the other way round
        assertTrue(failure(() -> postAsAdmin("/quota/save-default", quota(5, 5, 5, 5, 4))).contains("工作空间快照数默认配额不能多于组织默认配额"));
        postAsAdmin("/quota/org/save-default", quota(50, 100, 200, 2000, 6));
        postAsAdmin("/quota/save-default", quota(5, 10, 20, 200, 4));
        // Once the workspace default holds 4 snapshots, the organization default may not drop to
        // 3.
        assertTrue(failure(() -> postAsAdmin("/quota/org/save-default", quota(50, 100, 200, 2000, 3))).contains("组织快照数默认配额不能少于工作空间默认配额"));
        postAsAdmin("/quota/save-default", quota(6, 10, 20, 200, 4));

        assertEquals(6, JSON.parseObject(getAsAdmin("/quota/default")).getIntValue("vmCount"));
        assertEquals(50, JSON.parseObject(getAsAdmin("/quota/org/default")).getIntValue("vmCount"));
        // Saving the workspace default a second time updates its row instead of adding another.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from vm_configuration where `key` = 'workspace_default_quota_setting'", Integer.class));

        // an organization that follows the default gets the default's limits
        postAsAdmin("/quota/org/save/" + org, quota(100, 200, 400, 4000, 6).fluentPut("vmDefaultSetting", true));
        assertEquals(List.of(50L, 100L, 200L, 2000L), limitsAndUsage(getAsAdmin("/quota/org/" + org)).subList(0, 4));
        // ws1 has no override in this test, so it shows the workspace default saved above.
        assertEquals(List.of(6L, 10L, 20L, 200L), limitsAndUsage(getAsAdmin("/quota/workspace/" + ws1)).subList(0, 4));
    }

    /** An organization administrator sets the quotas of the organization's workspaces, not the organization's own. */
    @Test
    void whoMaySeeAndSetQuotas() throws Exception {
        // The organization administrator's session is bound to org; the member's session is bound
        // to ws1.
        MockHttpSession orgAdminSession = userSession("ORGADMIN", org);
        MockHttpSession memberSession = userSession("USER", ws1);
        postAsAdmin("/quota/org/save/" + org, quota(10, 20, 40, 400, 5));

        assertEquals(10, JSON.parseObject(perform(orgAdminSession, get("/quota/org/" + org)).getResponse().getContentAsString()).getIntValue("vmCount"));
        perform(orgAdminSession, post("/quota/save/" + ws1).contentType(MediaType.APPLICATION_JSON).content(quota(4, 8, 16, 200, 5).toJSONString()));
        assertEquals(1, overrides(ws1));
        // An organization administrator may not change the organization's own quota; the next
        // check shows the limit stayed at 10.
        String denied = failure(() -> perform(orgAdminSession, post("/quota/org/save/" + org).contentType(MediaType.APPLICATION_JSON)
                .content(quota(20, 20, 40, 400, 5).toJSONString())));
        assertTrue(denied.contains("Not authorized"), denied);
        assertEquals(10, JSON.parseObject(getAsAdmin("/quota/org/" + org)).getIntValue("vmCount"));

        assertEquals(4, JSON.parseObject(perform(memberSession, get("/quota/workspace/" + ws1)).getResponse().getContentAsString()).getIntValue("vmCount"));
        // A workspace member may read its own workspace quota but not the organization's.
        denied = failure(() -> perform(memberSession, get("/quota/org/" + org)));
        assertTrue(denied.contains("Not authorized"), denied);
    }
}
