/*
 * Holds one configuration entry: a key, a value, the workspace it applies to, and who changed it
 * last and when.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VmConfiguration implements Serializable {
    private Integer id;

    private String key;

    private String workspaceId;

    private String lastUpdateBy;

    private Long lastUpdateTime;

    private String value;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    /**
     * The string setters trim, so "  a  " is stored as "a" and null stays null.
     * VmConfigurationExample passes its filter values on as given, so a filter with padding may
     * not match a trimmed key.
     */
    public void setKey(String key) {
        this.key = key == null ? null : key.trim();
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId == null ? null : workspaceId.trim();
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy == null ? null : lastUpdateBy.trim();
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? null : value.trim();
    }
}
