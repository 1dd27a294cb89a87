/*
 * Tokens from token go into a map of token to expiry millis that authorized checks before user
 * search and impersonation; expired entries are pruned only when a token is issued.
 */
package com.bralelor.stubs;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.security.SsoSessionHandler;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plain stand-in, served by this program, for the Keycloak sign-in server that LoginController calls (its address
 * is this path): admin tokens (password grant, kept in memory for 60 s), user search over the platform's table user
 * (a user's Keycloak id and username are its user id) and impersonation, which answers with a cookie
 * BRALELOR_X_AUTH holding a new SSO session id of the user (see SsoSessionHandler and ShiroConfig).
 */
@RestController
@RequestMapping("/stub/keycloak")
public class KeycloakStandInController {
    private static final long TOKEN_LIFETIME_SECONDS = 60;

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Keycloak checks the user's password and client for a password grant and issues a signed JWT;
     * here no password is read, any username gets an opaque UUID token, and the realm is only
     * logged.
     */
    @PostMapping("/realms/{realm}/protocol/openid-connect/token")
    public ResponseEntity<JSONObject> token(@PathVariable String realm, @RequestParam("grant_type") String grantType,
                                            @RequestParam("username") String username) {
        if (!"password".equals(grantType)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new JSONObject().fluentPut("error", "unsupported_grant_type"));
        }
        long now = System.currentTimeMillis();
        tokens.values().removeIf(expiry -> expiry < now);
        String token = UUIDUtil.newUUID();
        tokens.put(token, now + TOKEN_LIFETIME_SECONDS * 1000);
        LogUtil.info("keycloak stand-in: token for " + username + " in realm " + realm);
        return ResponseEntity.ok(new JSONObject().fluentPut("access_token", token).fluentPut("token_type", "Bearer")
                .fluentPut("expires_in", TOKEN_LIFETIME_SECONDS));
    }

    /** Users whose id, email or name contains the search text. */
    @GetMapping("/admin/realms/{realm}/users")
    public ResponseEntity<List<JSONObject>> users(@PathVariable String realm, @RequestParam("search") String search,
                                                  @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        if (!authorized(authorization)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        String like = "%" + search + "%";
        return ResponseEntity.ok(jdbcTemplate.queryForList("SELECT id, name, email FROM `user` WHERE id LIKE ? OR email LIKE ? OR name LIKE ?",
                like, like, like).stream().map(row -> new JSONObject().fluentPut("id", row.get("id")).fluentPut("username", row.get("id"))
                .fluentPut("email", row.get("email")).fluentPut("firstName", row.get("name")).fluentPut("enabled", true))
                .collect(Collectors.toList()));
    }

    @PostMapping("/admin/realms/{realm}/users/{id}/impersonation")
    public ResponseEntity<JSONObject> impersonation(@PathVariable String realm, @PathVariable String id,
                                                    @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        if (!authorized(authorization)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        if (jdbcTemplate.queryForList("SELECT id FROM `user` WHERE id = ?", String.class, id).isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new JSONObject().fluentPut("error", "User not found"));
        }
        LogUtil.info("keycloak stand-in: impersonating " + id + " in realm " + realm);
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, "BRALELOR_X_AUTH=" + SsoSessionHandler.generateId(id) + "; Path=/; HttpOnly")
                .body(new JSONObject().fluentPut("sameRealm", true).fluentPut("redirect", "/"));
    }

    /** Whether the header carries an unexpired token of this server ("bearer <token>", any case). */
    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return false;
        }
        Long expiry = tokens.get(authorization.substring("bearer ".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }
}
