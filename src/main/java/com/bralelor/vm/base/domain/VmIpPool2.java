/*
 * Adds a single account id to the pool fields, so one pool linked to two accounts appears as two
 * of these objects with the same pool id.
 */
package com.bralelor.vm.base.domain;

/**
 * An IP pool row together with one cloud account it is linked to; also the filter of
 * VmIpPoolMapper.selectByExample2.
 */
public class VmIpPool2 extends VmIpPool {
    private String accountId;

    private static final long serialVersionUID = 1L;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
