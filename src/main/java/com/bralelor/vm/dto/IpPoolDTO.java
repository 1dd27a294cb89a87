/*
 * Extends VmIpPool with account and network selections and converts between the two types.
 * fromVmIpPool and toVmIpPool copy the same five fields (createTime, ext1, ext2, id and name), so
 * the account and network fields never cross in either direction.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.VmIpPool;

public class IpPoolDTO extends VmIpPool {

    private String[] accountIds;
    private String accountId;
    private String accountName;
    private String[] networkIds;

    /**
     * Builds a new DTO rather than wrapping the argument. A null resource throws
     * NullPointerException at the first getter, and the four DTO-only fields come back null.
     */
    public static IpPoolDTO fromVmIpPool(VmIpPool resource) {
        com.bralelor.vm.dto.IpPoolDTO dto = new com.bralelor.vm.dto.IpPoolDTO();
        dto.setCreateTime(resource.getCreateTime());
        dto.setExt1(resource.getExt1());
        dto.setExt2(resource.getExt2());
        dto.setId(resource.getId());
        dto.setName(resource.getName());
        return dto;
    }

    /**
     * Returns a fresh VmIpPool. If you call fromVmIpPool, then setAccountIds, then toVmIpPool, the
     * account ids are gone while the five copied fields survive.
     */
    public VmIpPool toVmIpPool() {
        VmIpPool vmIpPool = new VmIpPool();
        vmIpPool.setCreateTime(this.getCreateTime());
        vmIpPool.setExt1(this.getExt1());
        vmIpPool.setExt2(this.getExt2());
        vmIpPool.setId(this.getId());
        vmIpPool.setName(this.getName());
        return vmIpPool;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String[] getNetworkIds() {
        return networkIds;
    }

    public void setNetworkIds(String[] networkIds) {
        this.networkIds = networkIds;
    }

    public String[] getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(String[] accountIds) {
        this.accountIds = accountIds;
    }
}
