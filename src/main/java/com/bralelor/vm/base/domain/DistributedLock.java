/*
 * Serializable record holding an id, a key and a resource string; DistributedLockExample filters
 * rows by key and by resource.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class DistributedLock implements Serializable {
    private String id;
    /**
     * Read and written only through the getter and setter; the column is queried as `key`.
     */
    private String key;
    private String resource;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
