/*
 * Describes a product as a serializable bean: id, name, description, platform, type, status and a
 * Long creation time. String setters trim surrounding whitespace and pass null through, so values
 * set through them never carry leading or trailing spaces. The Long setter stores its value as
 * given.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class Product implements Serializable {
    private String id;

    private String name;

    private String description;

    private String platform;

    private String type;

    private String status;

    /**
     * A Long, not the java.util.Date that OrderItem uses. Null is allowed, and unboxing a null to
     * long throws NullPointerException.
     */
    private Long createTime;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Trimming applies to the whole text, so leading indentation or trailing blank lines in a
        // description are dropped.
        this.description = description == null ? null : description.trim();
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform == null ? null : platform.trim();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? null : type.trim();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? null : status.trim();
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
