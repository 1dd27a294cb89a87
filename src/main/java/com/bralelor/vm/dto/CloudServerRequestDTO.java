/*
 * Carries the filter of a cloud server search. It adds text patterns, id lists, account, order and
 * status fields to those inherited from CloudServerRequest. The service first resolves tags into
 * serverIds, so the tag filter and the id filters meet in the same query. Every field is a plain
 * nullable value with no checks or defaults here.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.dto.request.CloudServerRequest;

import java.util.List;

/**
 * Filter of the cloud server search. instanceName, productName, os and notLikeOs are LIKE patterns;
 * tags are tag value ids that the service turns into serverIds before the query.
 */
public class CloudServerRequestDTO extends CloudServerRequest {

    private String instanceName;
    private String productName;
    private List<String> tags;
    /**
     * Target of the tag lookup. It is kept apart from ids, so a search can carry both lists.
     */
    private List<String> serverIds;
    /**
     * A second, independent id list. This class does not merge it with serverIds or intersect the
     * two.
     */
    private List<String> ids;
    private String cloudServerId;
    private String orderId;
    private String accountId;
    /**
     * A list, so one search can match several statuses at once.
     */
    private List<String> instanceStatus;
    private String os;
    /**
     * Exclusion pattern that is the counterpart of os. Both can be set together, for example one
     * to include a family and one to exclude a variant.
     */
    private String notLikeOs;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public String getCloudServerId() {
        return cloudServerId;
    }

    public void setCloudServerId(String cloudServerId) {
        this.cloudServerId = cloudServerId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public List<String> getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(List<String> instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getNotLikeOs() {
        return notLikeOs;
    }

    public void setNotLikeOs(String notLikeOs) {
        this.notLikeOs = notLikeOs;
    }
}
