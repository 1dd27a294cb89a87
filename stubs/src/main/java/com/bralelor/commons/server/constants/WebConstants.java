package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): web page constants. */
public class WebConstants {

    /** Start time of this process, appended to static resource links so browsers reload them after a restart. */
    public static final String timestamp = String.valueOf(System.currentTimeMillis());
}
