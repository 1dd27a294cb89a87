package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): billing roll-up periods. */
public class BillingRollupType {

    public static final String HOURLY = "HOURLY";
}
