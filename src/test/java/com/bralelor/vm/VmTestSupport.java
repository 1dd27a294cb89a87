/*
 * Base class for the module's integration tests: it signs users in, sends JSON requests, seeds
 * rows straight into the database and waits on asynchronous work. Tests seed data with
 * jdbcTemplate, sign in with login, admin or userSession, and pass the returned session to getAs,
 * postAs or postJson; failure reads the exception a request ends with. syncedAccountId publishes
 * one account on Redis and polls its sync_status, keeping the result in a static field so later
 * tests reuse the synced inventory.
 */
package com.bralelor.vm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.redis.subscribe.RedisMessagePublisher;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertThrows;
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
    /** The password of the users {@link #newUser} adds. */
    protected static final String USER_PASSWORD = "secret-1";
    /**
     * Static, so the id survives between test classes run in the same JVM and the sync happens
     * once; it stays null until a sync has finished.
     */
    private static String syncedAccountId;

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected RedisMessagePublisher redisMessagePublisher;

    protected MockHttpSession login(String user, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The login response is not read; the session passed in collects the sign-in, and later
        // requests sent with that session count as that user.
        mockMvc.perform(post("/login").session(session).accept(MediaType.APPLICATION_JSON)
                .param("user", user).param("password", password));
        return session;
    }

    protected MvcResult perform(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        // andReturn gives the result whatever the status, so callers check the status or body
        // themselves.
        return mockMvc.perform(request.session(session).accept(MediaType.APPLICATION_JSON)).andReturn();
    }

    protected MockHttpSession admin() throws Exception {
        // Each call signs in again and returns a fresh session.
        return login("admin", "admin");
    }

    /** GET in the session; the response body, read as UTF-8 (the JSON responses name no charset). */
    protected String getAs(MockHttpSession session, String url, Object... vars) throws Exception {
        // The vars fill the {} placeholders in the url in order, e.g. get("/x/{id}", id).
        return perform(session, get(url, vars)).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** POST a JSON body (a String as it is, anything else as JSON) in the session. */
    protected MvcResult postJson(MockHttpSession session, String url, Object body, Object... vars) throws Exception {
        // A String body is sent unchanged, so JSON that is already built is not quoted a second
        // time.
        return perform(session, post(url, vars).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    /** POST a JSON body in the session; the response body, read as UTF-8. */
    protected String postAs(MockHttpSession session, String url, Object body, Object... vars) throws Exception {
        return postJson(session, url, body, vars).getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** GET as admin; the response body. */
    protected String getAsAdmin(String url) throws Exception {
        return getAs(admin(), url);
    }

    /** POST a JSON body as admin; the response body. */
    protected String postAsAdmin(String url, Object body) throws Exception {
        return postAs(admin(), url, body);
    }

    /** Eight random characters, to keep the names and ids of a test apart from those of other tests and runs. */
    protected static String unique() {
        // The first eight characters of a random UUID, all hex digits, since the first dash comes
        // after them.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** The prefix, a dash and {@link #unique()}. */
    protected static String unique(String prefix) {
        return prefix + "-" + unique();
    }

    /** A new workspace (named id + "-name") of the organization; its id. */
    protected String newWorkspace(String organizationId) {
        String id = unique("ws");
        jdbcTemplate.update("insert into workspace (id, name, description, organization_id) values (?, ?, '', ?)", id, id + "-name", organizationId);
        return id;
    }

    protected String newWorkspace() {
        return newWorkspace("default-organization");
    }

    /**
     * A new active local user (password {@link #USER_PASSWORD}) holding the role (ADMIN, ORGADMIN, USER or another) in
     * the source (an organization or workspace); its id.
     */
    protected String newUser(String role, String sourceId) {
        String user = unique("user");
        // The password is hashed by the database's md5(), and create_time is the current time in
        // milliseconds.
        jdbcTemplate.update("insert into `user` (id, name, email, password, source, status, create_time) values (?, ?, ?, md5(?), 'local', 'active', ?)",
                user, user, user + "@example.com", USER_PASSWORD, System.currentTimeMillis());
        // The role argument goes straight into role_id, so the role name is the role id; a null
        // sourceId gives the source-free role that workspacesOfUser treats as reaching every
        // workspace.
        jdbcTemplate.update("insert into user_role (id, user_id, role_id, source_id) values (?, ?, ?, ?)", unique("ur"), user, role, sourceId);
        return user;
    }

    /** A {@link #newUser} of the role in the source, signed in. */
    protected MockHttpSession userSession(String role, String sourceId) throws Exception {
        return login(newUser(role, sourceId), USER_PASSWORD);
    }

    /**
     * The message of the innermost cause of the exception the request ends with (the program has no exception handler,
     * so MockMvc rethrows what the controller threw); fails when the request throws nothing.
     */
    protected static String failure(Executable request) {
        Throwable thrown = assertThrows(Exception.class, request);
        // Walks to the last cause, e.g. a servlet exception wrapping a RuntimeException("no
        // access") yields "no access"; the message can be null.
        while (thrown.getCause() != null) {
            thrown = thrown.getCause();
        }
        return thrown.getMessage();
    }

    /** The ids of the rows of a page ({"listObject": [...]}) or of a list. */
    protected static List<String> ids(String pageOrList) {
        Object parsed = JSON.parse(pageOrList);
        // A JSON object is read as a page and must have listObject; anything else is cast to an
        // array, so other JSON throws ClassCastException.
        JSONArray rows = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("listObject") : (JSONArray) parsed;
        // A row without an id gives null in the list.
        return rows.stream().map(row -> ((JSONObject) row).getString("id")).collect(Collectors.toList());
    }

    protected long count(String sql, Object... args) {
        // The single count the query selects, as a long; queryForObject throws unless the query
        // returns exactly one row.
        return jdbcTemplate.queryForObject(sql, Long.class, args);
    }

    /** The single value the query selects. */
    protected String one(String sql, Object... args) {
        // queryForObject throws when the query returns no row or several.
        return jdbcTemplate.queryForObject(sql, String.class, args);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms for up to 60 seconds; the condition is checked before each sleep, so
        // a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // The assert fails the test with the description once the deadline has passed.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    /**
     * A cloud account of the stand-in vSphere plugin, added as the platform adds one (a row in cloud_account and a
     * message on the cloud_account channel) and synced by the module once per test run.
     */
    protected synchronized String syncedAccountId() throws Exception {
        // The synchronized method and the static field let only one thread run the sync; later
        // calls return the stored id.
        if (syncedAccountId == null) {
            String id = "vsphere-account";
            // The fixed id is deleted first, so a rerun against the same database inserts a fresh
            // pending row.
            jdbcTemplate.update("delete from cloud_account where id = ?", id);
            jdbcTemplate.update("insert into cloud_account (id, name, plugin_name, credential, status, sync_status, create_time)"
                    + " values (?, 'vCenter', 'bralelor-vsphere-plugin', ?, 'VALID', 'pending', ?)", id, VSPHERE_CREDENTIAL, System.currentTimeMillis());
            CloudAccount account = new CloudAccount();
            account.setId(id);
            account.setSyncStatus("pending");
            // The published account carries only the id and the pending status; the credential and
            // plugin name are in the row inserted above.
            redisMessagePublisher.publish("cloud_account", account);
            // Reads the row's sync_status until it is success; a failed sync never reaches
            // success, so the wait times out after 60 seconds.
            await("the account sync", () -> "success".equals(
                    jdbcTemplate.queryForObject("select sync_status from cloud_account where id = ?", String.class, id)));
            // Set only after the wait, so a sync that timed out is tried again by the next call.
            syncedAccountId = id;
        }
        return syncedAccountId;
    }
}
