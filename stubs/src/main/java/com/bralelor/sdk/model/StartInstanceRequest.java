package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): powers a machine on. */
public class StartInstanceRequest extends InstanceRequest {
}
