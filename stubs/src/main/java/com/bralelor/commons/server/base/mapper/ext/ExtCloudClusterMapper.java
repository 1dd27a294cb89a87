package com.bralelor.commons.server.base.mapper.ext;

import com.bralelor.commons.server.model.CloudClusterDTO;
import com.bralelor.commons.server.model.ClusterVmStatistics;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): per-cluster statistics of hosts and VMs of an
 * account.
 */
public interface ExtCloudClusterMapper {
    List<CloudClusterDTO> getHostStatisticsByAccountId(@Param("accountId") String accountId);

    List<ClusterVmStatistics> getVmStatisticsByAccountIdAndStatus(@Param("accountId") String accountId, @Param("status") String status);
}
