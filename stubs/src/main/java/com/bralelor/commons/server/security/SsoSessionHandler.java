package com.bralelor.commons.server.security;

import com.bralelor.commons.utils.UUIDUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): single-sign-on session ids, kept in memory.
 * An id stands for its user in the BRALELOR_X_AUTH header or cookie (see ShiroConfig).
 */
public class SsoSessionHandler {
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    public static String generateId(String userId) {
        String id = UUIDUtil.newUUID();
        USERS.put(id, userId);
        return id;
    }

    /** The user of the id, null for an unknown id. */
    public static String getUserId(String id) {
        return USERS.get(id);
    }
}
