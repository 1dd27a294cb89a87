/*
 * Holds the target cluster's id, name and description, the cluster product and the middleware type
 * and version. Only these six keys have fields. All are strings, and any key the JSON lacks stays
 * null, since no field has a default.
 */
package com.bralelor.vm.dto;

/**
 * Content of the extend_data JSON of a cluster order.
 */
public class OrderExtendDataDTO {

    private String clusterId;
    private String clusterProductId;
    private String clusterName;
    private String clusterDescription;
    /**
     * Type and version are separate fields, so a version means something only together with its
     * type.
     */
    private String middlewareType;
    private String middlewareVersion;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterProductId() {
        return clusterProductId;
    }

    public void setClusterProductId(String clusterProductId) {
        this.clusterProductId = clusterProductId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterDescription() {
        return clusterDescription;
    }

    public void setClusterDescription(String clusterDescription) {
        this.clusterDescription = clusterDescription;
    }

    public String getMiddlewareType() {
        return middlewareType;
    }

    public void setMiddlewareType(String middlewareType) {
        this.middlewareType = middlewareType;
    }

    public String getMiddlewareVersion() {
        return middlewareVersion;
    }

    public void setMiddlewareVersion(String middlewareVersion) {
        this.middlewareVersion = middlewareVersion;
    }
}
