package com.bralelor.commons.server.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

/** Stand-in for the platform's shared library (com.bralelor.commons): readable business ids. */
public class IDGenerator {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * Prefix, time to the millisecond and six random digits, e.g. "vm20240102030405006123456" (the workspace
     * does not enter the id).
     */
    public static String newBusinessId(String prefix, String workspaceId) {
        return prefix + LocalDateTime.now().format(TIME) + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }
}
