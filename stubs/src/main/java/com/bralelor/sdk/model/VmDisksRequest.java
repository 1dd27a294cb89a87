package com.bralelor.sdk.model;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): lists a machine's disks. */
public class VmDisksRequest extends InstanceRequest {
}
