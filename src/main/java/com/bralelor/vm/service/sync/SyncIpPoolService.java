/*
 * Reconciles IP pool records with the addresses reported by running cloud servers, and removes IP
 * pool links for given cloud accounts. syncIpStatus maps each IP of every server not marked
 * Deleted to that server's id, then walks every VmIp row in all IP pools and passes each row to
 * changeIpStatusBySync. That method marks a matched row as used by the server, or releases an
 * unmatched row back to available. deleteIp reads the pool ids linked to the accounts and hands
 * them to deleteIpNetwork before removing the account links.
 */
package com.bralelor.vm.service.sync;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.sdk.constants.F2CInstanceStatus;
import com.bralelor.vm.base.domain.IpPoolAccount;
import com.bralelor.vm.base.domain.IpPoolAccountExample;
import com.bralelor.vm.base.domain.NetworkIpPoolExample;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;
import com.bralelor.vm.base.mapper.IpPoolAccountMapper;
import com.bralelor.vm.base.mapper.NetworkIpPoolMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.service.DistributedLockService;
import com.bralelor.vm.service.IpPoolService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction rolls back on any Exception, checked ones included. The call to the
 * private changeIpStatusBySync does not pass through the Spring proxy, and syncIpStatus catches
 * its exceptions in the loop.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SyncIpPoolService {
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private IpPoolAccountMapper ipPoolAccountMapper;
    @Resource
    private VmIpMapper vmIpMapper;
    @Resource
    private IpPoolService ipPoolService;
    @Resource
    private NetworkIpPoolMapper networkIpPoolMapper;
    @Resource
    private DistributedLockService distributedLockService;

    /**
     * Runs on the cron expression read from the sync.cloud.resource.ip.status property.
     */
    @QuartzScheduled(cron = "${sync.cloud.resource.ip.status}")
    public void syncIpStatus() {
        LogUtil.info("同步IP状态::开始");
        Map<String, String> ipMap = new HashMap<>();

        CloudServerExample cloudServerExample = new CloudServerExample();
        // Servers marked Deleted are left out, so their addresses end up in the release branch of
        // changeIpStatusBySync.
        cloudServerExample.createCriteria().andInstanceStatusNotEqualTo(F2CInstanceStatus.Deleted.name());
        List<CloudServer> cloudServerList = cloudServerMapper.selectByExample(cloudServerExample);
        for (CloudServer cloudServer : cloudServerList) {
            ipPoolService.getIpByServer(cloudServer).forEach(ip -> {
                // If two servers report the same IP, the later server in the list overwrites the
                // earlier server's id.
                ipMap.put(ip, cloudServer.getId());
            });
        }
        // When no server reports any IP, the method returns before touching a record, so no IP is
        // released in that run.
        if (MapUtils.isEmpty(ipMap)) {
            return;
        }

        List<String> ipPoolIdList = ipPoolService.getAllIpPoolIds();
        if (CollectionUtils.isEmpty(ipPoolIdList)) {
            return;
        }

        VmIpExample example = new VmIpExample();
        example.createCriteria().andIpPoolIdIn(ipPoolIdList);
        List<VmIp> ipList = vmIpMapper.selectByExample(example);
        for (VmIp vmIp : ipList) {
            // A failure on one IP is logged and the loop goes on with the next row.
            try {
                changeIpStatusBySync(ipMap, vmIp);
            } catch (Exception e) {
                LogUtil.error("更改IP状态出错::" + vmIp.getIp() + " 目标状态::" + vmIp.getStatus(), e.getMessage(), e);
            }
        }
        LogUtil.info("同步IP状态::结束");
    }

    /**
     * Rows whose IP is in the map are rewritten as resource type vm, owned by the mapped server
     * id, with status used. Rows not in the map are released unless they are reserved or already
     * available.
     */
    private void changeIpStatusBySync(Map<String, String> ipMap, VmIp vmIp) {
        if (ipMap.containsKey(vmIp.getIp())) {
            vmIp.setResourceType("vm");
            vmIp.setResourceId(ipMap.get(vmIp.getIp()));
            vmIp.setStatus(ResourceConstants.IpStatus.used.toString());
            vmIpMapper.updateByPrimaryKey(vmIp);
        } else {
            // Rows held by order, ping or manual resource types, compared ignoring case, are left
            // as they are even when no server reports them.
            if (StringUtils.equalsIgnoreCase(vmIp.getResourceType(), "order") || StringUtils.equalsIgnoreCase(vmIp.getResourceType(), "ping") || StringUtils.equalsIgnoreCase(vmIp.getResourceType(), "manual"))
                return;
            if (StringUtils.equals(vmIp.getStatus(), ResourceConstants.IpStatus.available.toString())) {
                return;
            }
            LogUtil.info("将IP:" + vmIp.getIp() + " 置为空闲");
            LogUtil.info("resourceType:" + vmIp.getResourceType());
            LogUtil.info("resourceId:" + vmIp.getResourceId());
            LogUtil.info("vmOrderItemId:" + vmIp.getOrderItemId());
            LogUtil.info("status:" + vmIp.getStatus());
            // For example, a row with resource type vm and status used whose IP no server reports
            // gets null resource type, order item id and resource id, and status available.
            vmIp.setResourceType(null);
            vmIp.setOrderItemId(null);
            vmIp.setResourceId(null);
            vmIp.setStatus(ResourceConstants.IpStatus.available.toString());
            vmIpMapper.updateByPrimaryKey(vmIp);
        }
    }

    /**
     * The pool ids must be read from the account links before those links are deleted, because
     * deleteIpNetwork needs them to find the network links.
     */
    public void deleteIp(List<String> idList) {
        IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
        ipPoolAccountExample.createCriteria().andCloudAccountIdIn(idList);
        List<IpPoolAccount> ipPoolAccountList = ipPoolAccountMapper.selectByExample(ipPoolAccountExample);
        List<String> ips = ipPoolAccountList.stream().map(IpPoolAccount::getIpPoolId).collect(Collectors.toList());
        //删除ip和网络关联
        deleteIpNetwork(ips);
        ipPoolAccountMapper.deleteByExample(ipPoolAccountExample);
    }

    public void deleteIpNetwork(List<String> ips) {
        // A null or empty list deletes nothing, so accounts without pool links leave the network
        // links untouched.
        if (CollectionUtils.isNotEmpty(ips)) {
            NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
            networkIpPoolExample.createCriteria().andIpPoolIdIn(ips);
            networkIpPoolMapper.deleteByExample(networkIpPoolExample);
        }
    }
}
