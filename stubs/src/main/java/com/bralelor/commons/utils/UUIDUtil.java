package com.bralelor.commons.utils;

import java.util.UUID;

/** Stand-in for the platform's shared library (com.bralelor.commons): random UUID ids. */
public class UUIDUtil {

    public static String newUUID() {
        return UUID.randomUUID().toString();
    }
}
