/*
 * Asks for middleware to be deployed: a list of target servers and a list of domain Middleware
 * records, kept as two independent lists with no pairing of entries and no null or empty checks.
 */
package com.bralelor.vm.dto.request;

import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.dto.VmCloudServerDTO;

import java.util.List;

public class DeployMiddlewareRequest {
    private List<VmCloudServerDTO> servers;
    private List<Middleware> middlewareList;

    public List<VmCloudServerDTO> getServers() {
        return servers;
    }

    public void setServers(List<VmCloudServerDTO> servers) {
        this.servers = servers;
    }

    public List<Middleware> getMiddlewareList() {
        return middlewareList;
    }

    public void setMiddlewareList(List<Middleware> middlewareList) {
        this.middlewareList = middlewareList;
    }
}
