/*
 * Four independent string properties (account id, name, IP and sort) with plain accessors; none is
 * validated or defaulted, so an unset filter stays null.
 */
package com.bralelor.vm.dto.request;

/**
 * Filter and sort of the IP pool list.
 */
public class IpPoolRequest {

    private String accountId;
    private String name;
    private String ip;
    /**
     * Stored as free text; this class does not limit which columns or directions it may name.
     */
    private String sort;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
