package com.bralelor.vm.dto.vsphere.network;

/**
 * A network option: id is the provider's network id.
 */
public class VsphereNetworkDTO {

    private String id;
    private String name;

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
}
