/*
 * Names a group of products and records its permission mode, in a serializable bean. Each setter
 * trims surrounding whitespace and leaves null as null.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ProductGroup implements Serializable {
    private String id;

    private String name;

    /**
     * Stored as free text; the bean does not check which modes are allowed.
     */
    private String permissionMode;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? null : name.trim();
    }

    public String getPermissionMode() {
        return permissionMode;
    }

    public void setPermissionMode(String permissionMode) {
        this.permissionMode = permissionMode == null ? null : permissionMode.trim();
    }
}
