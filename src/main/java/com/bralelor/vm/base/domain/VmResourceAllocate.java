/*
 * Records the resources held for one order item: the credential, host and datastore used, the cpu,
 * memory and disk amounts, a deleted flag and an update time. The deleted flag is stored on the
 * row itself, so a query that wants only current allocations must test it.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;
import java.util.Date;

public class VmResourceAllocate implements Serializable {
    private String id;

    private String orderId;

    private String orderItemId;

    private String credentialId;

    private String host;

    private String datastore;

    /**
     * cpu is an Integer while memory and disk are Long, so summing cpu across rows in int
     * arithmetic wraps past 2,147,483,647 instead of widening.
     */
    private Integer cpu;

    private Long memory;

    private Long disk;

    /**
     * deleted is a nullable Boolean, and a row whose deleted is null matches neither deleted =
     * true nor deleted = false in SQL.
     */
    private Boolean deleted;

    /**
     * updateTime is a java.util.Date rather than the Long timestamps other entities here use. Date
     * is mutable and the getter returns the stored reference, so changing the returned Date also
     * changes this record.
     */
    private Date updateTime;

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

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId == null ? null : credentialId.trim();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host == null ? null : host.trim();
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore == null ? null : datastore.trim();
    }

    public Integer getCpu() {
        return cpu;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public Long getMemory() {
        return memory;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    public Long getDisk() {
        return disk;
    }

    public void setDisk(Long disk) {
        this.disk = disk;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
