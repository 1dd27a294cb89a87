/*
 * Attaches a tag key to a product id in a serializable bean with an Integer key. The String
 * setters trim and keep null; the id setter stores its value as given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ProductTagMapping implements Serializable {
    private Integer id;

    private String productId;

    private String tagKey;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? null : productId.trim();
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey == null ? null : tagKey.trim();
    }
}
