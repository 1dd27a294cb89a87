package com.bralelor.sdk.model;

import java.util.Set;

/** Stand-in for the cloud plugin SDK (com.bralelor.sdk): a template machines are created from. */
public class F2CImage {
    private String id;
    private String name;
    private String description;
    private String region;
    private Set<String> zones;
    private Set<String> datastores;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<String> getZones() {
        return zones;
    }

    public void setZones(Set<String> zones) {
        this.zones = zones;
    }

    public Set<String> getDatastores() {
        return datastores;
    }

    public void setDatastores(Set<String> datastores) {
        this.datastores = datastores;
    }
}
