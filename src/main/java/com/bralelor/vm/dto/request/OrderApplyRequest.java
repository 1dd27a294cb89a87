/*
 * Holds one order application as mutable bean properties: the product either as a full ProductDTO
 * or by productId, the instance count, the tag choices as OrderTagMapping pairs, free-form custom
 * data, a description, a start time and optional cluster fields. Nothing here checks that product
 * and productId agree or that the cluster fields come together. The nested OrderTagMapping is the
 * type ProductService.addAdminProperty takes for resolving VM names, where a null list is treated
 * as empty.
 */
package com.bralelor.vm.dto.request;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.dto.ProductDTO;

import java.util.List;

/**
 * A VM or cluster order: the product, how many, the chosen tags and the custom data object
 * (expiry, middleware ...) stored as the item's custom_data JSON.
 */
public class OrderApplyRequest {

    private ProductDTO product;
    private String productId;
    /**
     * Boxed, so it is null when not sent; nothing here checks that it is positive.
     */
    private Integer count;
    private List<OrderTagMapping> tagMappings;
    /**
     * A fastjson JSONObject held by reference, so its keys are not fixed by this class, and
     * changes a caller makes to the object after setting it show through here.
     */
    private JSONObject customData;
    private String description;
    /**
     * Boxed Long, null when not sent; this class fixes no unit for it.
     */
    private Long startTime;
    /**
     * The three cluster fields are independent properties; none of them is required by the others
     * or by productId.
     */
    private String clusterId;
    private String clusterName;
    private String clusterDescription;

    public ProductDTO getProduct() {
        return product;
    }

    public void setProduct(ProductDTO product) {
        this.product = product;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<OrderTagMapping> getTagMappings() {
        return tagMappings;
    }

    public void setTagMappings(List<OrderTagMapping> tagMappings) {
        this.tagMappings = tagMappings;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterDescription() {
        return clusterDescription;
    }

    public void setClusterDescription(String clusterDescription) {
        this.clusterDescription = clusterDescription;
    }

    /**
     * One chosen tag, given as the tag's key and the id of the value picked for it.
     */
    public static class OrderTagMapping {
        private String tagKey;
        private String tagValueId;

        public String getTagKey() {
            return tagKey;
        }

        public void setTagKey(String tagKey) {
            this.tagKey = tagKey;
        }

        public String getTagValueId() {
            return tagValueId;
        }

        public void setTagValueId(String tagValueId) {
            this.tagValueId = tagValueId;
        }
    }
}
