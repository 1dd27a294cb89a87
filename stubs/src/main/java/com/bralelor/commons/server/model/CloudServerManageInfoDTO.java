package com.bralelor.commons.server.model;

import com.bralelor.commons.server.base.domain.CloudServerCredential;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the platform's shared library (com.bralelor.commons): management access of a cloud server (address, port, OS and login credentials). */
public class CloudServerManageInfoDTO implements Serializable {
    private String managementIp;
    private Integer managementPort;
    private String os;
    private String osVersion;
    private List<CloudServerCredential> credentials;

    private static final long serialVersionUID = 1L;

    public String getManagementIp() {
        return managementIp;
    }

    public void setManagementIp(String managementIp) {
        this.managementIp = managementIp;
    }

    public Integer getManagementPort() {
        return managementPort;
    }

    public void setManagementPort(Integer managementPort) {
        this.managementPort = managementPort;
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

    public List<CloudServerCredential> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<CloudServerCredential> credentials) {
        this.credentials = credentials;
    }
}
