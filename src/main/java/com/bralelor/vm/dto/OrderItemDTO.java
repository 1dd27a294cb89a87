/*
 * Adds what the page sends beyond the stored columns of OrderItemWithBLOBs: a workspace, a
 * description, the whole product and the tag mappings.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.vm.base.domain.OrderItemWithBLOBs;

import java.util.List;

/**
 * An order item as the page sends it: the product it is made from and the chosen tags.
 */
public class OrderItemDTO extends OrderItemWithBLOBs {

    private String workspaceId;
    private String description;
    /**
     * The whole ProductDTO, with its tags, travels with the item, so the receiver can read product
     * details without another lookup.
     */
    private ProductDTO product;
    /**
     * Stored as given; this class does not remove duplicates.
     */
    private List<TagMapping> tagMappings;

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ProductDTO getProduct() {
        return product;
    }

    public void setProduct(ProductDTO product) {
        this.product = product;
    }

    public List<TagMapping> getTagMappings() {
        return tagMappings;
    }

    public void setTagMappings(List<TagMapping> tagMappings) {
        this.tagMappings = tagMappings;
    }
}
