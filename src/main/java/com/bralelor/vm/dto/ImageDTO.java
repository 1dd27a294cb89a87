/*
 * Extends CloudImage with display and lookup fields: icon, account and plugin names, operating
 * system details, extra properties, clusters, datastores, a customization string, a list of ids
 * and an availability flag. It only stores values: every getter returns exactly what its setter
 * was given, and nothing is derived or checked.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.CloudImage;

import java.util.List;

public class ImageDTO extends CloudImage {
    private String icon;
    private String accountName;
    private String pluginName;
    private String extOs;
    /**
     * The four extOs fields are independent strings, so setting extOs does not fill extOsName or
     * either version field.
     */
    private String extOsVersion;
    private String extOsName;
    private String extOsVersionName;
    /**
     * extProperties is kept as one String and is not parsed here, so any structure inside it is
     * left to the caller.
     */
    private String extProperties;
    /**
     * clusters is a list while datastores below is a single String, so the two are filled and read
     * differently.
     */
    private List<String> clusters;
    private String datastores;
    private String customization;
    private List<String> ids;
    /**
     * available is a boxed Boolean, so an unset value is null, and an unboxing read such as if
     * (getAvailable()) would throw NullPointerException.
     */
    private Boolean available;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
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

    public List<String> getClusters() {
        return clusters;
    }

    public void setClusters(List<String> clusters) {
        this.clusters = clusters;
    }

    public String getDatastores() {
        return datastores;
    }

    public void setDatastores(String datastores) {
        this.datastores = datastores;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(String extProperties) {
        this.extProperties = extProperties;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }


    public String getExtOs() {
        return extOs;
    }

    public void setExtOs(String extOs) {
        this.extOs = extOs;
    }

    public String getExtOsVersion() {
        return extOsVersion;
    }

    public void setExtOsVersion(String extOsVersion) {
        this.extOsVersion = extOsVersion;
    }

    public String getExtOsName() {
        return extOsName;
    }

    public void setExtOsName(String extOsName) {
        this.extOsName = extOsName;
    }

    public String getExtOsVersionName() {
        return extOsVersionName;
    }

    public void setExtOsVersionName(String extOsVersionName) {
        this.extOsVersionName = extOsVersionName;
    }
}
