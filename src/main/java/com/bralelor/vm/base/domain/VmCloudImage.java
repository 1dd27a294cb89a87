/*
 * Describes a cloud image as stored here: an internal id, the provider's cloudImageId, the
 * operating system and its version, an availability flag and two free-form text fields. Setters
 * store values unchanged, without the trimming that some other entities in this package do.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VmCloudImage implements Serializable {
    private String id;
    private String cloudImageId;
    private String os;
    private String osVersion;
    /**
     * available is a Boolean wrapper, so it can be null, and unboxing a null value in an if or
     * into a boolean variable throws NullPointerException.
     */
    private Boolean available;
    private String customization;
    private String extProperties;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCloudImageId() {
        return cloudImageId;
    }

    public void setCloudImageId(String cloudImageId) {
        this.cloudImageId = cloudImageId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getCustomization() {
        return customization;
    }

    public void setCustomization(String customization) {
        this.customization = customization;
    }

    public String getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(String extProperties) {
        this.extProperties = extProperties;
    }
}
