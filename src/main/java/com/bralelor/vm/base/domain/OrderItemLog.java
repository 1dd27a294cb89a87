/*
 * Records one operation on an order item as a serializable bean: which item and resource, who ran
 * it, what was done, whether it succeeded, when, and its output text. String setters trim and keep
 * null. The Integer id, Boolean result and Long createTime are stored as given, so each may be
 * null.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class OrderItemLog implements Serializable {
    private Integer id;

    private String orderItemId;

    private String resourceId;

    private String operator;

    private String operation;

    /**
     * A Boolean rather than a boolean, so it can be null, and unboxing a null in a condition
     * throws NullPointerException. OrderItemLogExample filters on it through andResultEqualTo.
     */
    private Boolean result;

    private Long createTime;

    private String output;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId == null ? null : orderItemId.trim();
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId == null ? null : resourceId.trim();
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator == null ? null : operator.trim();
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation == null ? null : operation.trim();
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        // Trimming also strips leading and trailing newlines from the output, so "done\n" becomes
        // "done".
        this.output = output == null ? null : output.trim();
    }
}
