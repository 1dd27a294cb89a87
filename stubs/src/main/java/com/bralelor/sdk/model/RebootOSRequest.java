package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): restarts a machine's guest. */
public class RebootOSRequest extends InstanceRequest {
}
