/*
 * Turns an exception into one line of readable text for logs, preferring a real message over a
 * class name.
 */
package com.bralelor.vm.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Text of an exception for order and operation logs.
 */
public class ExceptionUtil {

    /**
     * The first non-blank message along the cause chain, so wrappers without a message (such as
     * InvocationTargetException) show their cause's text; the exception's own toString otherwise.
     */
    public static String getExceptionMsg(Exception e) {
        // E.g. a RuntimeException with no message that wraps an IOException("timeout") yields
        // "timeout".
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (StringUtils.isNotBlank(t.getMessage())) {
                return t.getMessage();
            }
        }
        return e.toString();
    }
}
