/*
 * Holds three nullable string properties, the account id, network name and sort, set and read
 * through plain accessors; nothing here checks or defaults them.
 */
package com.bralelor.vm.dto.request;

/**
 * Filter and sort of the network list.
 */
public class CloudNetworkRequest {

    private String accountId;
    private String networkName;
    private String sort;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
