/*
 * Assigns a product group to a workspace with a type, as a serializable bean keyed by a String id.
 * Setters trim surrounding whitespace and keep null, so a workspace id given as " ws1 " is stored
 * as "ws1".
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ProductGroupPermission implements Serializable {
    private String id;

    private String productGroupId;

    private String workspaceId;

    /**
     * Free text that ProductGroupPermissionExample.andTypeEqualTo filters on; nothing here
     * restricts its values.
     */
    private String type;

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

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId == null ? null : workspaceId.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }
}
