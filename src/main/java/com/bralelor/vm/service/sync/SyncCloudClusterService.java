/*
 * Rebuilds per-zone cluster statistics for a cloud account from data already in the database
 * rather than from the cloud. selectAllClustersByAccountId turns host statistics grouped by region
 * and zone into CloudCluster rows, filling running and stopped VM counts from two status-filtered
 * queries. updateClusterStatistics then reconciles those rows against the account's stored
 * clusters. Matching rows keep their ID and are updated, unmatched new rows get a fresh UUID and
 * are inserted, and stored rows left without a match are deleted. Each call runs in one
 * transaction.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudCluster;
import com.bralelor.commons.server.base.domain.CloudClusterExample;
import com.bralelor.commons.server.base.mapper.CloudClusterMapper;
import com.bralelor.commons.server.base.mapper.ext.ExtCloudClusterMapper;
import com.bralelor.commons.server.model.CloudClusterDTO;
import com.bralelor.commons.server.model.ClusterVmStatistics;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudClusterService {
    @Resource
    private CloudClusterMapper cloudClusterMapper;
    @Resource
    private ExtCloudClusterMapper extCloudClusterMapper;

    public void syncCloudCluster(CloudAccount cloudAccount) {
        updateClusterStatistics(cloudAccount);
    }

    public void deleteCloudClusterByCloudAccouldIds(List<String> idList) {
        CloudClusterExample cloudClusterExample = new CloudClusterExample();
        cloudClusterExample.createCriteria().andAccountIdIn(idList);
        cloudClusterMapper.deleteByExample(cloudClusterExample);
    }

    private void updateClusterStatistics(CloudAccount cloudAccount) {
        CloudClusterExample cloudClusterExample = new CloudClusterExample();
        CloudClusterExample.Criteria criteria = cloudClusterExample.createCriteria();
        criteria.andAccountIdEqualTo(cloudAccount.getId());

        // 获取旧的cluster列表和新的cluster列表
        List<CloudCluster> oldClusterList = cloudClusterMapper.selectByExample(cloudClusterExample);
        List<CloudCluster> newClusterList = selectAllClustersByAccountId(cloudAccount.getId());
        // One timestamp is shared by every row written in this pass.
        long currentTimeMillis = System.currentTimeMillis();

        // 如果没有新的cluster列表，无论是否有原始的cluster列表都删除原始的cluster列表
        if (CollectionUtils.isEmpty(newClusterList)) {
            cloudClusterMapper.deleteByExample(cloudClusterExample);
        }
        // 如果有新的cluster列表，且原始的cluster列表为空，则直接插入新的cluster列表
        else if (CollectionUtils.isNotEmpty(newClusterList) && CollectionUtils.isEmpty(oldClusterList)) {
            for (CloudCluster cloudCluster : newClusterList) {
                cloudCluster.setLastSyncTimestamp(currentTimeMillis);
                // Fresh rows get a new UUID; IDs are reused from stored rows only in the matching
                // branch below.
                cloudCluster.setId(UUIDUtil.newUUID());
                cloudClusterMapper.insert(cloudCluster);
            }
        }
        // 如果新的和原始的cluster列表都不为空，则根据新的cluster列表更新原始的cluster列表
        else if (CollectionUtils.isNotEmpty(newClusterList) && CollectionUtils.isNotEmpty(oldClusterList)) {
            // The loop walks an array copy because matched rows are removed from oldClusterList
            // during iteration; removing from the list being iterated would throw
            // ConcurrentModificationException.
            CloudCluster[] oldClusterArray = oldClusterList.toArray(new CloudCluster[0]);
            boolean found = false;
            for (CloudCluster newCloudCluster : newClusterList) {
                newCloudCluster.setLastSyncTimestamp(currentTimeMillis);
                for (CloudCluster oldCluster : oldClusterArray) {
                    // A match needs equal account, region and zone; each new cluster's region and
                    // zone must be non-null, since equals is called on them.
                    if (newCloudCluster.getAccountId().equals(oldCluster.getAccountId())
                            && newCloudCluster.getRegion().equals(oldCluster.getRegion())
                            && newCloudCluster.getZone().equals(oldCluster.getZone())) {
                        newCloudCluster.setId(oldCluster.getId());
                        found = true;
                        // Removing the match leaves oldClusterList holding only unmatched rows,
                        // which the final delete depends on.
                        oldClusterList.remove(oldCluster);
                        break;
                    } else {
                        // found is reset on every miss, so after the inner loop it is true only if
                        // this new cluster hit a match; the previous cluster's result is never
                        // carried over.
                        found = false;
                    }
                }
                if (found) {
                    // A selective update writes only the rebuilt row's non-null fields onto the
                    // stored ID.
                    cloudClusterMapper.updateByPrimaryKeySelective(newCloudCluster);
                } else {
                    newCloudCluster.setId(UUIDUtil.newUUID());
                    cloudClusterMapper.insert(newCloudCluster);
                }
            }
            // 删除剩余的原始的cluster
            if (CollectionUtils.isNotEmpty(oldClusterList)) {
                cloudClusterExample = new CloudClusterExample();
                // Deletes by the leftover IDs only, not by account, so matched and newly inserted
                // rows survive.
                cloudClusterExample.createCriteria().andIdIn(oldClusterList.stream().map(CloudCluster::getId).collect(Collectors.toList()));
                cloudClusterMapper.deleteByExample(cloudClusterExample);
            }
        }
    }

    private List<CloudClusterDTO> getHostStatisticsByAccountId(String accountId) {
        return extCloudClusterMapper.getHostStatisticsByAccountId(accountId);
    }

    private List<ClusterVmStatistics> getVmStatisticsByAccountIdAndStatus(String accountId, String status) {
        return extCloudClusterMapper.getVmStatisticsByAccountIdAndStatus(accountId, status);
    }

    /**
     * Example: host statistics give one row for region r1, zone z1. The running list holds (r1,
     * z1, 5) and the stopped list has nothing for that pair, so the cluster gets vmRunningCount 5
     * and vmStoppedCount 0.
     */
    private List<CloudCluster> selectAllClustersByAccountId(String accountId) {
        List<CloudClusterDTO> hostStatisticsList = getHostStatisticsByAccountId(accountId);
        List<ClusterVmStatistics> runningVmStatisticsList = getVmStatisticsByAccountIdAndStatus(accountId, "Running");
        List<ClusterVmStatistics> stoppedVmStatisticsList = getVmStatisticsByAccountIdAndStatus(accountId, "Stopped");
        List<CloudCluster> cloudClusterList = new ArrayList<>();
        for (CloudClusterDTO hostStatistics : hostStatisticsList) {
            CloudCluster cloudCluster = new CloudCluster();
            cloudCluster.setZone(hostStatistics.getZone());
            cloudCluster.setRegion(hostStatistics.getRegion());
            cloudCluster.setHostCount(hostStatistics.getHostCount());
            cloudCluster.setCpuTotal(hostStatistics.getCpuTotal());
            cloudCluster.setMemoryTotal(hostStatistics.getMemoryTotal());
            cloudCluster.setCpuAllocated(hostStatistics.getCpuAllocated());
            cloudCluster.setMemoryAllocated(hostStatistics.getMemoryAllocated());
            boolean found = false;
            for (ClusterVmStatistics vmStatistics : runningVmStatisticsList) {
                // If several VM rows share the zone and region, the last one in the list wins,
                // since the loop never breaks.
                if (cloudCluster.getZone().equals(vmStatistics.getZone()) && cloudCluster.getRegion().equals(vmStatistics.getRegion())) {
                    cloudCluster.setVmRunningCount(vmStatistics.getVmCount());
                    found = true;
                }
            }
            // A cluster with no VM row for its pair gets an explicit 0 instead of null.
            if (!found) cloudCluster.setVmRunningCount(0);
            found = false;
            for (ClusterVmStatistics stoppedVmStatistics : stoppedVmStatisticsList) {
                if (cloudCluster.getZone().equals(stoppedVmStatistics.getZone()) && cloudCluster.getRegion().equals(stoppedVmStatistics.getRegion())) {
                    cloudCluster.setVmStoppedCount(stoppedVmStatistics.getVmCount());
                    found = true;
                }
            }
            if (!found) cloudCluster.setVmStoppedCount(0);
            cloudCluster.setAccountId(accountId);
            cloudClusterList.add(cloudCluster);
        }

        return cloudClusterList;
    }
}
