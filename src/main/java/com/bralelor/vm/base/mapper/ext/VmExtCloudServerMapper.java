/*
 * MyBatis mapper for cloud servers. It covers search and count analytics, lookup by order item,
 * billing items, and expired or unexpired servers measured against a caller-supplied long time. It
 * also offers deletes by account ids, an update of one server's expiry time and the set of
 * instance UUIDs for an account.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.model.ChartData;
import com.bralelor.vm.dto.CloudServerRequestDTO;
import com.bralelor.vm.dto.ResourcePriceDTO;
import com.bralelor.vm.dto.VmCloudServerDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface VmExtCloudServerMapper {

    List<VmCloudServerDTO> search(CloudServerRequestDTO request);

    /**
     * Takes a loose parameter map whose keys are read by name in the mapped statement.
     */
    List<ChartData> vmCountAnalytics(Map<String, Object> params);

    List<CloudServer> getServersByOrderItemIdOrderByCreateTime(@Param("orderItemId") String orderItemId);

    /**
     * Takes no arguments and returns ResourcePriceDTO rows.
     */
    List<ResourcePriceDTO> selectBillingItems();
    /**
     * 获取未过期的云主机
     */
    List<VmCloudServerDTO> getUnExpiredVmCloudServer(@Param("now") long now);

    /**
     * 获取已过期的云主机
     */
    List<VmCloudServerDTO> getExpiredVmCloudServer(@Param("now") long now);

    /**
     * This delete and the two that follow each take the same accountIds list, bound by name.
     */
    void deleteVmCloudServerByAccountIds(@Param("accountIds") List<String> accountIds);

    void deleteVmCloudServerTagMappingByAccountIds(@Param("accountIds") List<String> accountIds);

    void deleteCloudServerCredentialByAccountIds(@Param("accountIds") List<String> accountIds);

    /**
     * Returns the number of updated rows, so 0 means no server matched cloudServerId. The expiry
     * is a boxed Long, so null can be passed.
     */
    int updateServerExpiredTime(@Param("cloudServerId") String cloudServerId,  @Param("expiredTime") Long expiredTime);

    /**
     * Because the result is a Set, duplicate UUIDs come back only once.
     */
    Set<String> getInstanceUUids(@Param("accountId") String accountId);
}
