package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): powers a machine off. */
public class StopInstanceRequest extends InstanceRequest {
}
