/*
 * MyBatis mapper for vSphere inventory: hosts, datastores and networks. Each is filtered by a
 * request object plus an account id.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.dto.vsphere.datastore.GetDatastoresRequest;
import com.bralelor.vm.dto.vsphere.datastore.VsphereDatastore;
import com.bralelor.vm.dto.vsphere.host.GetHostsRequest;
import com.bralelor.vm.dto.vsphere.host.VsphereHost;
import com.bralelor.vm.dto.vsphere.network.GetNetworksRequest;
import com.bralelor.vm.dto.vsphere.network.VsphereNetworkDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtVsphereMapper {
    /**
     * Both arguments carry names because there are two of them; the request's fields are reached
     * as request.field in the mapped statement.
     */
    List<VsphereHost> getHosts(@Param("request") GetHostsRequest request, @Param("accountId") String accountId);

    /**
     * access is a boxed Boolean, so callers may pass null as well as true or false.
     */
    List<VsphereDatastore> getDatastores(@Param("request") GetDatastoresRequest request, @Param("accountId") String accountId, @Param("access")Boolean access);

    List<VsphereNetworkDTO> getNetworks(@Param("request") GetNetworksRequest request, @Param("accountId") String accountId);
}
