package com.bralelor.vm;

import com.alibaba.fastjson.JSON;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.redis.subscribe.RedisMessagePublisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Runs the whole program (on its port, so the stand-in hosts it serves answer) against MariaDB and Redis. Requests go
 * through MockMvc with Shiro's filter, signed in as the seeded admin unless a test signs in as someone else.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
public abstract class VmTestSupport {

    /** The credential the stand-in vSphere plugin accepts. */
    public static final String VSPHERE_CREDENTIAL = "{\"vCenterIp\":\"127.0.0.1\",\"userName\":\"administrator\",\"password\":\"vcenter-stub-1\"}";
    private static String syncedAccountId;

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected RedisMessagePublisher redisMessagePublisher;

    protected MockHttpSession login(String user, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mockMvc.perform(post("/login").session(session).accept(MediaType.APPLICATION_JSON)
                .param("user", user).param("password", password));
        return session;
    }

    protected MvcResult perform(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.session(session).accept(MediaType.APPLICATION_JSON)).andReturn();
    }

    /** GET as admin; the response body. */
    protected String getAsAdmin(String url) throws Exception {
        return perform(login("admin", "admin"), get(url)).getResponse().getContentAsString();
    }

    /** POST a JSON body as admin; the response body. */
    protected String postAsAdmin(String url, Object body) throws Exception {
        return perform(login("admin", "admin"), post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body))).getResponse().getContentAsString();
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    /**
     * A cloud account of the stand-in vSphere plugin, added as the platform adds one (a row in cloud_account and a
     * message on the cloud_account channel) and synced by the module once per test run.
     */
    protected synchronized String syncedAccountId() throws Exception {
        if (syncedAccountId == null) {
            String id = "vsphere-account";
            jdbcTemplate.update("delete from cloud_account where id = ?", id);
            jdbcTemplate.update("insert into cloud_account (id, name, plugin_name, credential, status, sync_status, create_time)"
                    + " values (?, 'vCenter', 'bralelor-vsphere-plugin', ?, 'VALID', 'pending', ?)", id, VSPHERE_CREDENTIAL, System.currentTimeMillis());
            CloudAccount account = new CloudAccount();
            account.setId(id);
            account.setSyncStatus("pending");
            redisMessagePublisher.publish("cloud_account", account);
            await("the account sync", () -> "success".equals(
                    jdbcTemplate.queryForObject("select sync_status from cloud_account where id = ?", String.class, id)));
            syncedAccountId = id;
        }
        return syncedAccountId;
    }
}
