package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): cloud alarm states. */
public enum CloudAlarmStatus {
    inactive
}
