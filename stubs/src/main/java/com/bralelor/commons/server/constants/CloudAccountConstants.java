package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): cloud account states. */
public class CloudAccountConstants {

    public enum Status {
        VALID, INVALID, DELETED
    }

    public enum SyncStatus {
        sync, pending, error, success
    }
}
