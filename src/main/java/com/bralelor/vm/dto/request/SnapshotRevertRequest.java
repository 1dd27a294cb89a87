/*
 * Four plain string properties naming the account, the server and the target snapshot by both name
 * and id; none is checked here.
 */
package com.bralelor.vm.dto.request;

/**
 * A snapshot to revert the server instanceUuid of account accountId to.
 */
public class SnapshotRevertRequest {

    private String accountId;
    private String instanceUuid;
    /**
     * Name and snapshotId are set independently; nothing here requires both or checks that they
     * refer to the same snapshot.
     */
    private String name;
    private String snapshotId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }
}
