/*
 * Links a resource pool to a source id with a type, as a serializable bean keyed by a String id.
 * Setters trim surrounding whitespace and keep null, so " pool-1 " is stored as "pool-1".
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ResourcePoolPermission implements Serializable {
    private String id;

    private String resourcePoolId;

    private String sourceId;

    /**
     * Free text that ResourcePoolPermissionExample.andTypeEqualTo compares; the bean does not
     * restrict its values.
     */
    private String type;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId == null ? null : resourcePoolId.trim();
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId == null ? null : sourceId.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }
}
