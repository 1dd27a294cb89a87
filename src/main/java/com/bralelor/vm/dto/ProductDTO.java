/*
 * Extends ProductWithBLOBs with the product's tag list, so a product and its tags travel together.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.ProductTag;
import com.bralelor.vm.base.domain.ProductWithBLOBs;

import java.util.List;

/**
 * A product as listed in the catalogue and sent with an order, with its tags.
 */
public class ProductDTO extends ProductWithBLOBs {

    private List<ProductTag> tags;

    public List<ProductTag> getTags() {
        return tags;
    }

    public void setTags(List<ProductTag> tags) {
        this.tags = tags;
    }
}
