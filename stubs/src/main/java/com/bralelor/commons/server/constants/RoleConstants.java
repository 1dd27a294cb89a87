package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): the built-in parent roles. */
public class RoleConstants {

    public enum Id {
        ADMIN, ORGADMIN, USER
    }
}
