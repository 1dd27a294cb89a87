/*
 * Pairs a resource pool id with a network id in a serializable bean with an Integer key. The
 * String setters trim surrounding whitespace and keep null; the id setter stores its value as
 * given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ResourcePoolCloudNetworkMapping implements Serializable {
    private Integer id;

    private String resourcePoolId;

    private String networkId;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId == null ? null : resourcePoolId.trim();
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId == null ? null : networkId.trim();
    }
}
