package com.bralelor.commons.server.model;

import com.bralelor.commons.server.base.domain.CloudCluster;

/** Stand-in for the platform's shared library (com.bralelor.commons): host statistics of one region/zone of a cloud account. */
public class CloudClusterDTO extends CloudCluster {
    private static final long serialVersionUID = 1L;
}
