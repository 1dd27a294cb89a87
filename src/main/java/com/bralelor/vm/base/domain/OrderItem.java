/*
 * Holds one order line as a serializable bean: its order, product, resource type, item type,
 * status, a count, a cart position and a creation time. Every String setter trims surrounding
 * whitespace and keeps null as null, so values set through them never carry leading or trailing
 * spaces. The Integer and Date setters store what they are given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;
import java.util.Date;

public class OrderItem implements Serializable {
    private String id;

    private String orderId;

    private String productId;

    private String resourceType;

    private String orderItemType;

    private String status;

    private Integer count;

    private Integer cartIndex;

    /**
     * This is a java.util.Date, unlike the Long createTime fields in the other beans here. The
     * getter returns this same mutable instance, so a caller that changes it changes this item.
     */
    private Date createTime;

    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // For example, " 42 " is stored as "42". A null skips the trim, so no NullPointerException
        // is thrown.
        this.id = id == null ? null : id.trim();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId == null ? null : orderId.trim();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? null : productId.trim();
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType == null ? null : resourceType.trim();
    }

    public String getOrderItemType() {
        return orderItemType;
    }

    public void setOrderItemType(String orderItemType) {
        this.orderItemType = orderItemType == null ? null : orderItemType.trim();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? null : status.trim();
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCartIndex() {
        return cartIndex;
    }

    public void setCartIndex(Integer cartIndex) {
        this.cartIndex = cartIndex;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
