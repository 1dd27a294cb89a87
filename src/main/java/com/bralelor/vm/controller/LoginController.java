/*
 * Handles sign-in and sign-out for the web app through Apache Shiro, and lets a signed-in user
 * move into a session on an external identity server. The form login trims the credentials, calls
 * Subject.login and turns each Shiro failure into a message on the login view. GET /login and
 * /logout also end at that view through loginPath. The single sign-on path checks the session
 * user, logs out locally and clears the stored lastSourceId. It then uses an admin token to find
 * the user's remote id, calls the impersonation endpoint and copies its cookies to the browser.
 * The class-level header condition limits every mapping to requests whose Accept header is
 * application/json.
 */
package com.bralelor.vm.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.User;
import com.bralelor.commons.server.base.mapper.UserMapper;
import com.bralelor.commons.server.constants.WebConstants;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.GlobalConfigurations;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.base.domain.keycloakToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;

/**
 * @Description 登录控制器
 */
@Controller
@RequestMapping(headers = "Accept=application/json")
public class LoginController {

    /**
     * Client for every call to the identity server: the user search, the impersonation POST and
     * the token request.
     */
    @Resource
    private RestTemplate remoteRestTemplate;
    @Resource
    private UserMapper userMapper;
    /**
     * Admin credentials used by getToken for a password grant through the admin-cli client of the
     * master realm; REALM is the realm named in the user search and impersonation URLs.
     */
    private static final String USERNAME = "admin";
    private static final String PASSWORD = "<KEYCLOAK_ADMIN_PASSWORD>";
    private static final String REALM = "cmp";
    @Value("${keycloak.address}")
    private String SERVER_ADDRESS;

    @GetMapping("/login")
    public Object login(HttpServletResponse response, Model model) {
        // A user who already has a session is sent to the root instead of being shown the form
        // again.
        if (SessionUtils.getUser() == null) {
            return loginPath(response, model);
        } else {
            return "redirect:/";
        }
    }

    @PostMapping("/login")
    public String login(String user, String password, HttpServletResponse response, Model model) {
        LogUtil.info("enter in LoginController ");
        // isBlank rejects null, empty and whitespace-only values before any Shiro call, so "   "
        // never reaches the realm.
        if (StringUtils.isBlank(user) || StringUtils.isBlank(password)) {
            String msg = "user or password can't be null";
            model.addAttribute("message", msg);
            return loginPath(response, model);
        } else {
            // Both values are trimmed, so " bob " signs in as "bob".
            UsernamePasswordToken token = new UsernamePasswordToken(StringUtils.trim(user), StringUtils.trim(password));
            // 获取当前的Subject
            Subject subject = SecurityUtils.getSubject();
            String msg;
            try {
                // On failure login throws instead of returning false; the catch blocks below turn
                // each exception into the model message.
                subject.login(token);

                // 判断是否登录成功
                if (subject.isAuthenticated()) {
                    return "redirect:/";
                } else {
                    // An empty message is shown when login returns without an exception but the
                    // subject is still not authenticated.
                    model.addAttribute("message", "");
                    return loginPath(response, model);
                }
            } catch (IncorrectCredentialsException | UnknownAccountException e) {
                msg = e.getMessage();
            } catch (ExcessiveAttemptsException e) {
                msg = "excessive attempts";
            } catch (LockedAccountException e) {
                msg = "the user has been locked.";
            } catch (DisabledAccountException e) {
                msg = "the user has been disabled. ";
            } catch (ExpiredCredentialsException e) {
                msg = "user expires. ";
            } catch (UnauthorizedException e) {
                msg = "not authorized. " + e.getMessage();
            } catch (AuthenticationException e) {
                msg = e.getMessage();
            }
            // Reached only after a caught exception, because success returns earlier.
            model.addAttribute("message", msg);
            return loginPath(response, model);
        }
    }

    @GetMapping("/logout")
    public String logout(HttpServletResponse response, Model model) {
        // Ends the Shiro session, then renders the login view.
        SecurityUtils.getSubject().logout();
        return loginPath(response, model);
    }

    @GetMapping("/itsm/test")
    @ResponseBody
    public String test(HttpServletResponse response, Model model) {
        LogUtil.info("------test");
        return "sss";
    }

    @RequestMapping(value = "/itsm/ssolog", method = RequestMethod.GET)
    public void ssoLoginWithITSM(String userId, HttpServletResponse response) {
        LogUtil.info("enter in ssoLoginWithITSM ");
        // 只能以当前登录用户自己的身份单点登录
        if (SessionUtils.getUser() == null || !StringUtils.equals(SessionUtils.getUser().getId(), userId)) {
            throw new UnauthorizedException("not authorized to sign in as " + userId);
        }
        Subject subject = SecurityUtils.getSubject();
        // The local logout comes before the remote calls, so the Shiro session has ended even if a
        // later step throws.
        subject.logout();
        //去除lastSourceId
        User user = userMapper.selectByPrimaryKey(userId);
        user.setLastSourceId("");
        userMapper.updateByPrimaryKey(user);
        try {
            String userUrl = String.format("%s%s%s", SERVER_ADDRESS, "/admin/realms/" + REALM + "/users?search=", userId);
            // getUserId and the impersonation call each build headers through getHeaders, so this
            // flow requests two separate admin tokens.
            String uId = getUserId(userUrl, userId);
            if (StringUtils.isBlank(uId)) {
                throw new Exception("在keycloak中未找到：" + userId);
            }
            String impersonationUrl = String.format("%s%s%s%s", SERVER_ADDRESS, "/admin/realms/" + REALM + "/users/", uId, "/impersonation");
            HttpEntity<Object> userEntity = new HttpEntity<>(null, getHeaders());
            // The Set-Cookie headers of the impersonation response carry the remote session for
            // the user, and they are passed on to the browser below.
            ResponseEntity<String> exchange = remoteRestTemplate.exchange(impersonationUrl, HttpMethod.POST, userEntity, String.class);
            List<String> cookiesToSet = exchange.getHeaders().get("Set-Cookie");
            // A missing Set-Cookie header is treated as an empty list, so the redirect to "/"
            // still happens.
            Optional.ofNullable(cookiesToSet).orElse(new ArrayList<>()).forEach(cookie ->
                    response.addHeader("Set-Cookie", cookie)
            );
            response.sendRedirect("/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String loginPath(HttpServletResponse response, Model model) {
        // In release mode the response also gets a 302 status with Location /logout, while the
        // view name and timestamp are still set.
        if (GlobalConfigurations.isReleaseMode()) {
            response.setHeader("Location", "/logout");
            response.setStatus(302);
        }
        model.addAttribute("timestamp", WebConstants.timestamp);
        return "web-public/login";
    }

    /**
     * The server's search can return partial matches, so only an exact match on username or email
     * is accepted. For example, searching "ann" may return "ann" and "anna", and only the id of
     * "ann" is returned. It returns null when the result is empty or nothing matches.
     */
    private String getUserId(String url, String useId) {
        HttpEntity<Object> entity = new HttpEntity<>(null, getHeaders());
        ResponseEntity<String> exchange = remoteRestTemplate.exchange(url, HttpMethod.GET, entity, String.class);
        JSONArray objects = JSON.parseArray(exchange.getBody());
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        for (int i = 0; i < objects.size(); i++) {
            JSONObject userInfo = objects.getJSONObject(i);
            if (StringUtils.equals(useId, userInfo.getString("username")) || StringUtils.equals(useId, userInfo.getString("email"))) {
                return userInfo.getString("id");
            }
        }
        return null;
    }

    private HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(new ArrayList<>(Collections.singleton(MediaType.APPLICATION_JSON)));
        // Produces "bearer <token>", with a new token fetched on every call.
        headers.set("Authorization", String.format("%s%s", "bearer ", this.getToken()));
        return headers;
    }

    /**
     * Makes a password-grant form POST each time it is called, with no caching. requireNonNull
     * throws NullPointerException if the response has no body.
     */
    private String getToken() {
        HttpHeaders tokenHeaders = new HttpHeaders();
        tokenHeaders.setAccept(new ArrayList<>(Collections.singleton(MediaType.APPLICATION_JSON)));
        tokenHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> mvm = new LinkedMultiValueMap<>();
        mvm.add("client_id", "admin-cli");
        mvm.add("username", USERNAME);
        mvm.add("password", PASSWORD);
        mvm.add("grant_type", "password");
        HttpEntity<Object> formEntity = new HttpEntity<>(mvm, tokenHeaders);
        String tokenUrl = String.format("%s%s", SERVER_ADDRESS, "/realms/master/protocol/openid-connect/token");
        ResponseEntity<keycloakToken> keycloakTokenEntity = remoteRestTemplate.postForEntity(tokenUrl, formEntity, keycloakToken.class);
        return Objects.requireNonNull(keycloakTokenEntity.getBody()).getAccessToken();
    }
}
