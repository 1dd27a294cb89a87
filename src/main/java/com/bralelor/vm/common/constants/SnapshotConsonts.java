/*
 * Snapshot operation codes for create, delete and revert, plus the success message shown when a
 * request awaits admin approval.
 */
package com.bralelor.vm.common.constants;

public class SnapshotConsonts {
    public static final String CREATE = "SNAPSHOT_CREATE";
    public static final String DELETE = "SNAPSHOT_DELETE";
    public static final String REVERT = "SNAPSHOT_REVERT";
    public static final String APPLY_SUCCESS = "成功,等待管理员审批";

}
