/*
 * Exercises the expiry job against the vm.expire.* system parameters and server rows seeded per
 * test. expire sends notices for servers due on a notice day, and shutdownServer stops expired
 * servers when the operation is stop and announces them either way. The policy rows are
 * snapshotted before each test and written back after, and every server row made through server()
 * is deleted afterwards, so tests can overwrite the shared policy freely. Mails are read from the
 * MailService's sent list, matched by address.
 */
package com.bralelor.vm.auto;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.service.MailService;
import com.bralelor.sdk.model.F2CInstance;
import com.bralelor.vm.job.ExpireJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Notices of servers about to expire; stopping expired servers and announcing it. */
class ExpiryTest extends AutoTestSupport {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Autowired
    private ExpireJob expireJob;
    @Autowired
    private MailService mailService;

    /**
     * The vm.expire.* rows as they were before the test, written back afterwards.
     */
    private List<Map<String, Object>> savedPolicy;
    /**
     * Ids of the server rows this test made, deleted after it.
     */
    private final List<String> servers = new ArrayList<>();

    @BeforeEach
    void savePolicy() {
        savedPolicy = jdbcTemplate.queryForList("select param_key, param_value from system_parameter where param_key like 'vm.expire.%'");
    }

    @AfterEach
    void restorePolicyAndRemoveServers() {
        // Only keys that existed before are restored. Each keeps its earlier value.
        savedPolicy.forEach(row -> jdbcTemplate.update("update system_parameter set param_value = ? where param_key = ?",
                row.get("param_value"), row.get("param_key")));
        servers.forEach(id -> {
            // The vm_cloud_server row is removed before its cloud_server row.
            jdbcTemplate.update("delete from vm_cloud_server where cloud_server_id = ?", id);
            jdbcTemplate.update("delete from cloud_server where id = ?", id);
        });
    }

    /** The policy as the expire settings page stores it. */
    private void policy(String operation, String days, boolean all, boolean user, String others) {
        // Notice days and other addresses are stored as bracketed lists, and the flags as "true"
        // or "false".
        Map.of("vm.expire.operation", operation, "vm.expire.notice.day", days, "vm.expire.notice.all", String.valueOf(all),
                "vm.expire.notice.user", String.valueOf(user), "vm.expire.notice.other", others)
                .forEach((key, value) -> jdbcTemplate.update("update system_parameter set param_value = ? where param_key = ?", value, key));
    }

    /**
     * Inserts a running server in region Datacenter, with the applicant and the expiry time in
     * milliseconds, named id + "-name" so mail bodies can be searched for it. accountId may be
     * null for servers no cloud is asked about.
     */
    private String server(String accountId, String uuid, String workspace, String applyUser, long expiredTime) {
        String id = unique("server");
        jdbcTemplate.update("insert into cloud_server (id, account_id, instance_uuid, instance_name, instance_status, region, workspace_id)"
                + " values (?, ?, ?, ?, 'Running', 'Datacenter', ?)", id, accountId, uuid, id + "-name", workspace);
        jdbcTemplate.update("insert into vm_cloud_server (cloud_server_id, apply_user, expired_time) values (?, ?, ?)", id, applyUser, expiredTime);
        servers.add(id);
        return id;
    }

    private List<MailService.Mail> mailsTo(String address) {
        // Copies the sent list first, so the filter runs over a snapshot.
        return new ArrayList<>(mailService.getSent()).stream().filter(mail -> mail.to().contains(address)).toList();
    }

    private String log(String serverId) {
        // The operations logged for the server, one per line, and an empty string when there are
        // none.
        return String.join("\n", jdbcTemplate.queryForList("select operation from order_item_log where resource_id = ? order by id", String.class, serverId));
    }

    @Test
    void noticeGoesToTheApplicantTheWorkspaceAndTheOtherAddressesOnANoticeDay() {
        String workspace = newWorkspace();
        String applicant = newUser("USER", workspace);
        String member = newUser("USER", workspace);
        String other1 = unique("other") + "@example.com", other2 = unique("other") + "@example.com";
        // Notices three days ahead, to the applicant, to all workspace users and to two extra
        // addresses.
        policy("non_stop", "[3]", true, true, "[" + other1 + ", " + other2 + "]");
        long now = System.currentTimeMillis();
        // 2.5 days ahead, which the test expects to count as notice day 3.
        String inThreeDays = server(null, unique("uuid"), workspace, applicant, now + 2 * DAY + DAY / 2);
        // 4.5 days ahead, which is not a notice day, so no mail may name it.
        String inFiveDays = server(null, unique("uuid"), workspace, applicant, now + 4 * DAY + DAY / 2);

        // Runs in this thread, so the mails and notifications exist once it returns.
        expireJob.expire();

        String applicantEmail = one("select email from `user` where id = ?", applicant);
        List<MailService.Mail> toApplicant = mailsTo(applicantEmail);
        // one as the applicant, one as a user of the workspace
        assertEquals(2, toApplicant.size());
        toApplicant.forEach(mail -> {
            assertEquals("虚拟机到期通知", mail.subject());
            assertTrue(mail.html().contains(inThreeDays + "-name"), mail.html());
            assertFalse(mail.html().contains(inFiveDays + "-name"), mail.html());
        });
        List<MailService.Mail> toMember = mailsTo(one("select email from `user` where id = ?", member));
        assertEquals(1, toMember.size());
        assertTrue(toMember.get(0).html().contains(workspace + "-name"), toMember.get(0).html());
        for (String other : new String[]{other1, other2}) {
            List<MailService.Mail> mails = mailsTo(other);
            assertEquals(1, mails.size(), other);
            // Each extra address gets its own mail, addressed to it alone.
            assertEquals(List.of(other), mails.get(0).to());
            assertTrue(mails.get(0).html().contains(inThreeDays + "-name"));
        }
        // Both notices to the applicant are also stored as notifications under the mail's subject.
        assertEquals(2, count("select count(*) from notification where receiver = ? and title = '虚拟机到期通知'", applicant));
        assertEquals(1, count("select count(*) from notification where receiver = ?", member));
    }

    @Test
    void expiredServersAreStoppedAndAnnounced() throws Exception {
        // Already synced to success, so nothing syncs it during the test.
        String account = newAccount(VSPHERE_CREDENTIAL, "VALID", "success");
        F2CInstance machine = newMachine(unique("vm"));
        String other = unique("other") + "@example.com";
        // Stop expired servers, with no notice days or user notices, only an extra address.
        policy("stop", "[]", false, false, "[" + other + "]");
        try {
            // Expired an hour ago.
            long expired = System.currentTimeMillis() - 3600 * 1000L;
            String running = server(account, machine.getInstanceUuid(), "root", "admin", expired);
            // A uuid the cloud does not have, so stopping it fails.
            String gone = server(account, unique("uuid"), "root", "admin", expired);

            expireJob.shutdownServer();

            assertEquals("Stopped", one("select instance_status from cloud_server where id = ?", running));
            // The cloud's own view of the machine, not only the database row.
            String status = provider().getF2CInstances(new JSONObject().fluentPut("credential", VSPHERE_CREDENTIAL).toJSONString()).stream()
                    .filter(instance -> instance.getInstanceUuid().equals(machine.getInstanceUuid())).findFirst().get().getInstanceStatus();
            assertEquals("Stopped", status);
            assertTrue(log(running).contains("结束: 资源到期自动停止虚拟机"), log(running));
            // a server the cloud cannot stop keeps running and does not hold up the others
            assertEquals("Running", one("select instance_status from cloud_server where id = ?", gone));

            // A single announcement lists both expired servers, the stopped one and the failed
            // one.
            List<MailService.Mail> mails = mailsTo(other);
            assertEquals(1, mails.size());
            assertEquals("虚拟机已到期通知", mails.get(0).subject());
            assertTrue(mails.get(0).html().contains(running + "-name") && mails.get(0).html().contains(gone + "-name"), mails.get(0).html());
        } finally {
            removeMachine(machine);
        }
    }

    @Test
    void withoutTheStopOperationExpiredServersKeepRunningButAreAnnounced() {
        String other = unique("other") + "@example.com";
        policy("non_stop", "[]", false, false, "[" + other + "]");
        // Expired a second ago, with no account, since no stop is attempted.
        String expired = server(null, unique("uuid"), "root", "admin", System.currentTimeMillis() - 1000);

        expireJob.shutdownServer();

        assertEquals("Running", one("select instance_status from cloud_server where id = ?", expired));
        // Nothing is logged, because no stop is attempted.
        assertEquals("", log(expired));
        assertEquals(1, mailsTo(other).size());
        assertTrue(mailsTo(other).get(0).html().contains(expired + "-name"));
    }
}
