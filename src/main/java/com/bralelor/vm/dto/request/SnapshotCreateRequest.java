/*
 * Four plain string properties naming the account, the server, and the new snapshot's name and
 * description; none is validated, so any may be null.
 */
package com.bralelor.vm.dto.request;

/**
 * A snapshot to take of the server instanceUuid of account accountId.
 */
public class SnapshotCreateRequest {

    private String accountId;
    private String instanceUuid;
    /**
     * Unlike the delete and revert requests there is no snapshotId field; the new snapshot is
     * described only by name and description.
     */
    private String name;
    private String description;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
