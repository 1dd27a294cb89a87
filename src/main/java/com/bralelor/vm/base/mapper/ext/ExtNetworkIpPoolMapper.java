/*
 * MyBatis mapper returning ExtNetworkIpPool rows in three ways: for a list of network ids, for a
 * CloudNetworkRequest filter, or for a loose parameter map whose keys are matched by name.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ext.ExtNetworkIpPool;
import com.bralelor.vm.dto.request.CloudNetworkRequest;

import java.util.List;
import java.util.Map;

import org.springframework.data.repository.query.Param;

public interface ExtNetworkIpPoolMapper {
    List<ExtNetworkIpPool> getNetworkByIds(@Param("networkId") List<String> ids);

    List<ExtNetworkIpPool> listNetworkDetail(CloudNetworkRequest request);

    List<ExtNetworkIpPool> listNetworkDetails(Map<String, Object> param);
}
