package com.bralelor.commons.server.utils;

import com.bralelor.commons.server.model.SessionUser;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the signed-in user of the current request,
 * stored at login in the Shiro session under {@link #SESSION_USER}. Off a request thread (no Shiro subject bound)
 * there is no user and every getter returns null.
 */
public class SessionUtils {

    public static final String SESSION_USER = "user";

    public static SessionUser getUser() {
        Subject subject = ThreadContext.getSubject();
        Session session = subject == null ? null : subject.getSession(false);
        return session == null ? null : (SessionUser) session.getAttribute(SESSION_USER);
    }

    public static String getWorkspaceId() {
        SessionUser user = getUser();
        return user == null ? null : user.getWorkspaceId();
    }

    public static String getOrganizationId() {
        SessionUser user = getUser();
        return user == null ? null : user.getOrganizationId();
    }

    public static String getHttpHeader(String name) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes
                ? ((ServletRequestAttributes) attributes).getRequest().getHeader(name) : null;
    }
}
