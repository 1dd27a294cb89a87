package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): approval-process message operations. */
public class ProcessConstants {

    public enum MessageOperation {
        BUSINESS_COMPLETE, BUSINESS_ERROR
    }
}
