/*
 * Drives the web layer through MockMvc to check form sign-in and sign-out, where anonymous and
 * signed-in callers are redirected, role permissions enforced through Shiro, single sign-on that
 * hands back an auth cookie, and an ITSM probe that answers without a session. Each test passes
 * its own MockHttpSession objects to every request, so the sign-in state follows the session.
 * signIn posts the login form, and protectedRedirect probes /script/names to tell signed-in from
 * signed-out. Rows the tests need are inserted with jdbcTemplate before the requests and read back
 * afterwards.
 */
package com.bralelor.vm.auto;

import org.apache.shiro.authz.UnauthorizedException;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import javax.servlet.http.Cookie;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Sign-in and sign-out, single sign-on through Keycloak, the ITSM connectivity test. */
class SignInTest extends AutoTestSupport {

    /**
     * Posts the login form with the request parameters user and password. The same session must be
     * passed to later requests for the sign-in to apply there.
     */
    private MvcResult signIn(MockHttpSession session, String user, String password) throws Exception {
        return perform(session, post("/login").param("user", user).param("password", password));
    }

    /** Where a protected request of the session ends up: null when it is served. */
    private String protectedRedirect(MockHttpSession session) throws Exception {
        // Any page behind sign-in would do here. A served request has no redirect URL, so null
        // means signed in and "/login" means signed out.
        return perform(session, get("/script/names")).getResponse().getRedirectedUrl();
    }

    @Test
    void adminSignsInAndOut() throws Exception {
        // Each test starts from a fresh session so that no earlier sign-in carries over.
        MockHttpSession session = new MockHttpSession();
        MvcResult signIn = signIn(session, "admin", "admin");
        // A successful sign-in redirects to the home page "/" rather than rendering a view.
        assertEquals("/", signIn.getResponse().getRedirectedUrl());

        MvcResult names = perform(session, get("/script/names"));
        assertEquals(200, names.getResponse().getStatus());
        // ALLOCATE_IP must be among the script names, which shows the request was served with real
        // data.
        assertTrue(names.getResponse().getContentAsString().contains("ALLOCATE_IP"));
        // a signed-in user asking for the login page goes home
        assertEquals("/", perform(session, get("/login")).getResponse().getRedirectedUrl());

        // After logout the same session object is sent to the login page again, so logging out
        // ends the sign-in held by that session.
        perform(session, get("/logout"));
        assertEquals("/login", protectedRedirect(session));
    }

    @Test
    void wrongPasswordIsRefusedWithTheRealmsMessage() throws Exception {
        MockHttpSession session = new MockHttpSession();
        MvcResult signIn = signIn(session, "admin", "not-the-password");
        // A failed sign-in renders the login view again, with the realm's message in the model,
        // instead of redirecting.
        assertEquals("web-public/login", signIn.getModelAndView().getViewName());
        assertEquals("incorrect user or password", signIn.getModelAndView().getModel().get("message"));
        assertEquals("/login", protectedRedirect(session));

        // A password of a single space counts as blank, so it draws the null message rather than
        // the incorrect-password one.
        MvcResult blank = signIn(session, "admin", " ");
        assertEquals("user or password can't be null", blank.getModelAndView().getModel().get("message"));
    }

    @Test
    void anonymousRequestsGoToTheLoginPage() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Without a sign-in, a protected page redirects to /login, while /login itself renders the
        // public view directly.
        assertEquals("/login", protectedRedirect(session));
        MvcResult login = perform(session, get("/login"));
        assertEquals("web-public/login", login.getModelAndView().getViewName());
    }

    @Test
    void permissionsOfTheUsersRoleAreEnforced() throws Exception {
        // Builds a role under USER that holds only SCRIPT:READ, so reading script names is allowed
        // but deleting a script is not.
        String role = unique("role");
        jdbcTemplate.update("insert into role (id, name, parent_id) values (?, ?, 'USER')", role, role);
        jdbcTemplate.update("insert into role_permission (role_id, permission) values (?, 'SCRIPT:READ')", role);
        String user = newUser(role, "default-workspace");
        String script = unique("script");
        // The script row gives the delete below a real target, and the final count proves the
        // refusal came before any delete.
        jdbcTemplate.update("insert into script (id, name, os, os_version, last_modified, script) values (?, ?, 'centos', '7', 0, 'echo')",
                script, script);

        MockHttpSession session = new MockHttpSession();
        assertEquals("/", signIn(session, user, USER_PASSWORD).getResponse().getRedirectedUrl());
        assertEquals(200, perform(session, get("/script/names")).getResponse().getStatus());
        // The refusal surfaces as an exception thrown out of the request, with
        // UnauthorizedException somewhere in its cause chain, rather than as a status code.
        Exception refused = assertThrows(Exception.class, () -> perform(session, get("/script/delete/" + script)));
        assertTrue(causedBy(refused, UnauthorizedException.class), refused.toString());
        assertEquals(1, count("select count(*) from script where id = ?", script));
    }

    @Test
    void singleSignOnSignsTheUserInThroughKeycloak() throws Exception {
        String workspace = newWorkspace();
        String user = newUser("USER", workspace);
        // A non-empty last_source_id is set first so the test can see whether the SSO call changed
        // it. Refused calls leave it as it is, and the accepted call clears it to an empty string.
        jdbcTemplate.update("update `user` set last_source_id = 'some-workspace' where id = ?", user);

        // neither an anonymous caller nor another signed-in user gets the user's session
        MockHttpSession other = new MockHttpSession();
        signIn(other, "admin", "admin");
        // Both an anonymous session and the admin's session ask for this user's SSO sign-in, and
        // both must be refused.
        for (MockHttpSession caller : List.of(new MockHttpSession(), other)) {
            Exception refused = assertThrows(Exception.class, () -> perform(caller, get("/itsm/ssolog").param("userId", user)));
            assertTrue(causedBy(refused, UnauthorizedException.class), refused.toString());
        }
        assertEquals("some-workspace", one("select last_source_id from `user` where id = ?", user));

        MockHttpSession session = new MockHttpSession();
        signIn(session, user, USER_PASSWORD);
        // Only a session already signed in as that user gets the SSO redirect for its userId.
        MvcResult sso = perform(session, get("/itsm/ssolog").param("userId", user));
        assertEquals("/", sso.getResponse().getRedirectedUrl());
        assertEquals("", one("select last_source_id from `user` where id = ?", user));
        // The auth cookie is picked by name from all Set-Cookie headers. If it is missing, the
        // assertion message prints the whole header list.
        String setCookie = sso.getResponse().getHeaders("Set-Cookie").stream().filter(c -> c.startsWith("BRALELOR_X_AUTH="))
                .findFirst().orElse(null);
        assertNotNull(setCookie, sso.getResponse().getHeaders("Set-Cookie").toString());
        // The value runs from just after "BRALELOR_X_AUTH=" up to the first ';'. For example,
        // "BRALELOR_X_AUTH=abc; Path=/" gives "abc".
        String ssoId = setCookie.substring("BRALELOR_X_AUTH=".length(), setCookie.indexOf(';'));

        // the cookie alone signs the user in: the workspaces are the user's own
        MvcResult workspaces = mockMvc.perform(get("/workspace/listAll").cookie(new Cookie("BRALELOR_X_AUTH", ssoId))
                .accept(MediaType.APPLICATION_JSON)).andReturn();
        assertEquals(200, workspaces.getResponse().getStatus());
        String body = workspaces.getResponse().getContentAsString();
        // The user belongs only to the new workspace, so its id must appear and default-workspace
        // must not, which shows the cookie identified this user and not the admin.
        assertTrue(body.contains(workspace) && !body.contains("default-workspace"), body);
    }

    @Test
    void itsmConnectivityTestAnswersWithoutSignIn() throws Exception {
        MvcResult test = perform(new MockHttpSession(), get("/itsm/test"));
        // The probe answers with a fixed body, which is compared as it is.
        assertEquals("sss", test.getResponse().getContentAsString());
    }

    /**
     * Walks getCause from the given exception down the chain and returns true at the first link
     * that is an instance of type. It returns false when no link matches.
     */
    private static boolean causedBy(Throwable e, Class<? extends Throwable> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
