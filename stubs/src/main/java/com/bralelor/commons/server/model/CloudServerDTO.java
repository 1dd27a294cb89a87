package com.bralelor.commons.server.model;

import com.bralelor.commons.server.base.domain.CloudServer;

/** Stand-in for the platform's shared library (com.bralelor.commons): a cloud server as shown to users. */
public class CloudServerDTO extends CloudServer {

    private static final long serialVersionUID = 1L;
}
