/*
 * Records one check entry that ties an order and one of its items to a VM name and an account. All
 * string setters trim their input and keep null as null. For example, "  vm-1 " is stored as
 * "vm-1", and that trimmed form is what an equals or in filter must match.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VmOrderCheck implements Serializable {
    private String id;

    private String orderId;

    private String orderItemId;

    private String vmName;

    private String accountId;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId == null ? null : orderId.trim();
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId == null ? null : orderItemId.trim();
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName == null ? null : vmName.trim();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId == null ? null : accountId.trim();
    }
}
