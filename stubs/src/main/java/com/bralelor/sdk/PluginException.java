package com.bralelor.sdk;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a failure the plugin reports to its caller. */
public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }
}
