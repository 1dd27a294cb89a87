package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): notification kinds. */
public class NotificationConstants {

    public enum Type {
        ANNOUNCEMENT
    }
}
