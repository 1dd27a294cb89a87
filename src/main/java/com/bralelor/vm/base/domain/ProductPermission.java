/*
 * Links one product to one product group in a serializable bean; ProductPermissionExample queries
 * this pairing from either side. All three String setters trim surrounding whitespace and pass
 * null through unchanged.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ProductPermission implements Serializable {
    private String id;

    private String productGroupId;

    private String productId;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getProductGroupId() {
        return productGroupId;
    }

    public void setProductGroupId(String productGroupId) {
        this.productGroupId = productGroupId == null ? null : productGroupId.trim();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId == null ? null : productId.trim();
    }
}
