/*
 * Adds two datastore filters, a location and a multiple-host-access value, to the shared vSphere
 * request. The multiple-host-access value is held as a String, unlike the Boolean in
 * VsphereDatastore.
 */
package com.bralelor.vm.dto.vsphere.datastore;

import com.bralelor.vm.dto.vsphere.VsphereBaseRequest;

public class GetDatastoresRequest extends VsphereBaseRequest {

    private String location;
    private String multipleHostAccess;

    public GetDatastoresRequest() {
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMultipleHostAccess() {
        return multipleHostAccess;
    }

    public void setMultipleHostAccess(String multipleHostAccess) {
        this.multipleHostAccess = multipleHostAccess;
    }
}
