/*
 * MyBatis mapper that lists cloud networks for one cluster; the whole CloudCluster object is bound
 * as cluster, so the mapped statement reads its properties as cluster.property.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.commons.server.base.domain.CloudCluster;
import com.bralelor.vm.base.domain.CloudNetwork;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtCloudNetworkMapper {
    List<CloudNetwork> getCloudNetworkByCluster(@Param("cluster") CloudCluster cluster);
}
