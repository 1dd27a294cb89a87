/*
 * Keeps IP pools and their addresses in the database, along with each pool's links to cloud
 * accounts and cloud networks. Each address moves between the statuses available and used, and a
 * resource type records who holds it: vm, order, manual or ping. Order flows reserve addresses
 * with takeUpIpsWithLock, move them to a server or back with allocateIpForOrder and
 * revocateServerIp, and free them through the release methods. pingIp probes free addresses and
 * marks live ones as taken by ping. takeUpIpsWithLock, enableUsed and the write-back in pingIp run
 * their changes with the same ALLOCATE_IP_LOCK key. Most status resets go through
 * updateIpByExample, which rewrites whole rows so that cleared columns are really stored as null.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.server.model.ExcelExportRequest;
import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.ExcelExportUtils;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.sdk.constants.F2CInstanceStatus;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.DistributedLock;
import com.bralelor.vm.base.domain.IpPoolAccount;
import com.bralelor.vm.base.domain.IpPoolAccountExample;
import com.bralelor.vm.base.domain.NetworkIpPool;
import com.bralelor.vm.base.domain.NetworkIpPoolExample;
import com.bralelor.vm.base.domain.OrderItem;
import com.bralelor.vm.base.domain.OrderItemExample;
import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;
import com.bralelor.vm.base.domain.VmIpPool;
import com.bralelor.vm.base.domain.VmIpPool2;
import com.bralelor.vm.base.domain.VmIpPoolExample;
import com.bralelor.vm.base.mapper.IpPoolAccountMapper;
import com.bralelor.vm.base.mapper.NetworkIpPoolMapper;
import com.bralelor.vm.base.mapper.OrderItemMapper;
import com.bralelor.vm.base.mapper.ResourcePoolMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.base.mapper.VmIpPoolMapper;
import com.bralelor.vm.base.mapper.VmOrderCheckMapper;
import com.bralelor.vm.base.mapper.ext.ExtIpMapper;
import com.bralelor.vm.common.constants.DistributeLockConstants;
import com.bralelor.vm.common.constants.ResourceConstants;
import com.bralelor.vm.dto.IpDTO;
import com.bralelor.vm.dto.IpPoolDTO;
import com.bralelor.vm.dto.request.IpPoolRequest;
import com.bralelor.vm.utils.CheckUtils;
import com.bralelor.vm.utils.IpUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that holds only injected collaborators and the ping marker string, so one
 * instance is shared by all callers.
 */
@Service
public class IpPoolService {


    @Resource
    private NetworkIpPoolMapper networkIpPoolMapper;
    @Resource
    private IpPoolAccountMapper ipPoolAccountMapper;
    @Resource
    private VmIpPoolMapper vmIpPoolMapper;
    @Resource
    private VmIpMapper vmIpMapper;
    @Resource
    private ExtIpMapper extIpMapper;
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private CloudNetworkService cloudNetworkService;
    @Resource
    private CloudAccountMapper cloudAccountMapper;
    @Resource
    private ResourcePoolMapper resourcePoolMapper;
    @Resource
    private OrderItemMapper orderItemMapper;
    @Resource
    private VmOrderCheckMapper vmOrderCheckMapper;
    @Resource
    private DistributedLockService distributedLockService;
    @Resource
    private VmService vmService;

    /**
     * Thread pool on which saveIp queues a pingIp run for the pool it just filled, so the save
     * returns without waiting for the probes.
     */
    @Resource
    private CommonThreadPool pingIpThreadPool;

    @Resource
    private CloudServerService cloudServerService;

    /**
     * Resource type written by the ping job. An address marked used by ping is the only kind of
     * used address that pingIp will set back to available, so manual, vm and order holds are never
     * undone by a probe.
     */
    private String RESOURCE_TYPE_OF_PING = "ping";

    /**
     * 获取IP池信息
     *
     */
    public List<IpPoolDTO> getIpPool(IpPoolRequest request) {
        // The account and name are copied into a DTO first, and the filters are read back from it.
        // Each filter adds to one criteria, so the name, IP and account filters must all match.
        IpPoolDTO ipPoolDto = new IpPoolDTO();
        ipPoolDto.setAccountId(request.getAccountId());
        ipPoolDto.setName(request.getName());
        VmIpPoolExample vmIpPoolExample = new VmIpPoolExample();
        VmIpPoolExample.Criteria criteria = vmIpPoolExample.createCriteria();
        if (StringUtils.isNotBlank(ipPoolDto.getName())) {
            criteria.andNameLike("%" + ipPoolDto.getName() + "%");
        }
        if (StringUtils.isNotBlank(request.getIp())) {
            VmIpExample example = new VmIpExample();
            example.createCriteria().andIpLike("%" + request.getIp() + "%");
            List<String> ipPoolIds = vmIpMapper.selectByExample(example).stream().map(VmIp::getIpPoolId).collect(Collectors.toList());
            criteria.andIdIn(ipPoolIds);
        }
        // Applying this on the same criteria as the IP filter intersects the two id lists, so only
        // pools in both are kept.
        if (StringUtils.isNotBlank(ipPoolDto.getAccountId())) {
            List<String> poolIds = getIpPoolIds(ipPoolDto.getAccountId());
            criteria.andIdIn(poolIds);
        }
        // 排序只接受列名、排序方向及分隔符，防止SQL注入
        if (StringUtils.isNotBlank(request.getSort()) && request.getSort().matches("[\\w\\s,.]+")) {
            vmIpPoolExample.setOrderByClause(request.getSort());
        }

        List<IpPoolDTO> result = new ArrayList<>();
        // Each pool costs two more queries, one for its linked accounts and one for its networks,
        // so the cost grows with the number of pools returned.
        for (VmIpPool pool : vmIpPoolMapper.selectByExample(vmIpPoolExample)) {
            IpPoolDTO dto = IpPoolDTO.fromVmIpPool(pool);

            List<String> accountIds = getAccountIds(pool.getId());
            dto.setAccountIds(accountIds.toArray(new String[accountIds.size()]));

            List<String> networks = cloudNetworkService.getNetworkIds(pool.getId());
            dto.setNetworkIds(networks.toArray(new String[networks.size()]));

            result.add(dto);
        }
        return result;
    }

    /**
     * Passes the given VmIpPool2 straight to vmIpPoolMapper.selectByExample2 as the query
     * parameter and returns its rows unchanged.
     */
    public List<VmIpPool2> getIpPool(VmIpPool2 vmIpPool) {
        return vmIpPoolMapper.selectByExample2(vmIpPool);
    }

    /**
     * 通过子网获取IP池信息
     *
     */
    public List<IpPoolDTO> getIpPoolByNetwork(List<String> ipPoolIds, CloudNetwork cloudNetwork) {
        // Returns an empty list without querying when no pool ids are given.
        List<IpPoolDTO> vmIpPoolList = new ArrayList<>();
        VmIpPoolExample ipPoolExample = new VmIpPoolExample();
        VmIpPoolExample.Criteria criteria = ipPoolExample.createCriteria();
        if (ipPoolIds.size() > 0) {
            criteria.andIdIn(ipPoolIds);
            for (VmIpPool pool : vmIpPoolMapper.selectByExample(ipPoolExample)) {
                IpPoolDTO dto = IpPoolDTO.fromVmIpPool(pool);
                // Each DTO carries only the network's own credential as its account, not every
                // account linked to the pool.
                String[] str = {cloudNetwork.getCloudCredentialId()};
                dto.setAccountIds(str);

                List<String> networks = cloudNetworkService.getNetworkIds(pool.getId());
                dto.setNetworkIds(networks.toArray(new String[networks.size()]));

                vmIpPoolList.add(dto);
            }
        }
        return vmIpPoolList;
    }

    /**
     * 获取子网所属云账号关联的IP池Id集合
     *
     * @param cloudNetwork
     * @return
     */
    public List<String> getIpPoolIds(CloudNetwork cloudNetwork) {
        // A blank credential id gives an empty list without querying. Otherwise every link row of
        // that account contributes its pool id, and duplicates are kept if there are duplicate
        // links.
        List<String> ipPoolIds = new ArrayList<>();
        if (StringUtils.isNotBlank(cloudNetwork.getCloudCredentialId())) {
            IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
            IpPoolAccountExample.Criteria criteria1 = ipPoolAccountExample.createCriteria();
            criteria1.andCloudAccountIdEqualTo(cloudNetwork.getCloudCredentialId());
            for (IpPoolAccount ipPoolAccount : ipPoolAccountMapper.selectByExample(ipPoolAccountExample)) {
                ipPoolIds.add(ipPoolAccount.getIpPoolId());
            }
        }
        return ipPoolIds;
    }

    /**
     * 获取IP池Id集合
     *
     * @param accountId
     * @return
     */
    public List<String> getIpPoolIds(String accountId) {
        // Wraps the account id in a throwaway CloudNetwork so the credential-based lookup above
        // can be reused.
        CloudNetwork cloudNetwork = new CloudNetwork();
        cloudNetwork.setCloudCredentialId(accountId);
        return getIpPoolIds(cloudNetwork);
    }

    /**
     * 通过IP池Id获取关联的账号
     *
     * @param ipPoolId
     * @return
     */
    private List<String> getAccountIds(String ipPoolId) {
        // Reverse of getIpPoolIds: reads the link rows of one pool and returns their cloud account
        // ids in query order.
        IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
        IpPoolAccountExample.Criteria criteria = ipPoolAccountExample.createCriteria();
        criteria.andIpPoolIdEqualTo(ipPoolId);
        List<String> accountIdList = new ArrayList<>();
        for (IpPoolAccount ipPoolAccount : ipPoolAccountMapper.selectByExample(ipPoolAccountExample)) {
            accountIdList.add(ipPoolAccount.getCloudAccountId());
        }
        return accountIdList;
    }

    /**
     * 获取IP池Id集合
     *
     * @param accountIds
     * @return
     */
    public List<String> getIpPoolIds(List<String> accountIds) {
        // A null or empty account list returns a new empty list at once, so no IN query is built
        // from an empty list.
        if (accountIds == null || accountIds.size() < 1) {
            return new ArrayList<>();
        }
        IpPoolAccountExample example = new IpPoolAccountExample();
        example.createCriteria().andCloudAccountIdIn(accountIds);
        List<String> ipPoolIds = new ArrayList<>();
        for (IpPoolAccount mapItem : ipPoolAccountMapper.selectByExample(example)) {
            ipPoolIds.add(mapItem.getIpPoolId());
        }
        return ipPoolIds;
    }

    /**
     * 删除IP池信息
     *
     */
    public void deleteIpPool(String ipPoolId) {
        // The operation log entry is written only when the pool row exists. The deletes below
        // still run for an unknown id and then simply match nothing.
        VmIpPool vmIpPool = vmIpPoolMapper.selectByPrimaryKey(ipPoolId);
        if (vmIpPool != null) {
            OperationLogService.log(null, vmIpPool.getId(), vmIpPool.getName(), "IP_POOL", "删除", null);
        }
        // Removes the pool row and then its addresses, account links and network links, all keyed
        // by the same pool id.
        vmIpPoolMapper.deleteByPrimaryKey(ipPoolId);
        VmIpExample vmIpExample = new VmIpExample();
        vmIpExample.createCriteria().andIpPoolIdEqualTo(ipPoolId);
        vmIpMapper.deleteByExample(vmIpExample);

        IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
        ipPoolAccountExample.createCriteria().andIpPoolIdEqualTo(ipPoolId);
        ipPoolAccountMapper.deleteByExample(ipPoolAccountExample);

        NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
        networkIpPoolExample.createCriteria().andIpPoolIdEqualTo(ipPoolId);
        networkIpPoolMapper.deleteByExample(networkIpPoolExample);
    }

    /**
     * 删除IP
     *
     * @param ipId
     */
    public void deleteIp(String ipId) {
        // Deletes the single address row by id, whatever its status or holder.
        vmIpMapper.deleteByPrimaryKey(ipId);
    }

    /**
     * 更新IP
     *
     * @param vmIp
     */
    @Transactional
    public void updateIp(VmIp vmIp) {
        // Selective update: fields left null in vmIp are not written. It therefore cannot clear a
        // column, and callers that need nulls stored use updateIpByExample instead.
        vmIpMapper.updateByPrimaryKeySelective(vmIp);
    }

    /**
     * 启用、禁用IP
     *
     * @param ip
     */
    public void changeIpStatus(VmIp ip) throws Exception {
        // ip.getStatus() is the target status. Asking for available first runs the enableUsed
        // checks. Any other value marks the address as used and held manually.
        if (ResourceConstants.IpStatus.available.name().equals(ip.getStatus())) {
            // enableUsed fails when the address is live on the network, on a server or held by an
            // order. The reset below is then never reached.
            enableUsed(ip);
            updateIpByExample(
                    new VmIpExample() {{
                        createCriteria()
                                .andIdEqualTo(ip.getId())
                        ;
                    }},
                    vmIp -> {
                        // Clears the holder fields together with the status, so the freed address
                        // carries no stale server, order or type link.
                        vmIp.setStatus(ResourceConstants.IpStatus.available.name());
                        vmIp.setResourceType(null);
                        vmIp.setResourceId(null);
                        vmIp.setOrderItemId(null);
                        return vmIp;
                    }

            );

        } else {
            // Taking an address out of use needs no lock and no checks: it becomes used with
            // resource type manual, which pingIp never reverts.
            updateIpByExample(
                    new VmIpExample() {{
                        createCriteria()
                                .andIdEqualTo(ip.getId())
                        ;
                    }},
                    vmIp -> {
                        vmIp.setStatus(ResourceConstants.IpStatus.used.name());
                        vmIp.setResourceType("manual");
                        vmIp.setResourceId(null);
                        vmIp.setOrderItemId(null);
                        return vmIp;
                    }

            );
        }
    }

    /**
     * 获取IP池容量，已使用数及总数
     *
     * @param ipPoolId
     * @return
     */
    public Map<String, Long> getCapacity(String ipPoolId) {
        // Counts twice with one criteria. First all rows of the pool, then only those whose status
        // is not available. For example, 10 addresses with 3 used or reserved give total 10 and
        // used 3.
        VmIpExample vmIpExample = new VmIpExample();
        VmIpExample.Criteria criteria = vmIpExample.createCriteria();
        criteria.andIpPoolIdEqualTo(ipPoolId);
        long total = vmIpMapper.countByExample(vmIpExample);
        // This extends the same criteria after the first count, so the order of the two counts
        // matters. Swapping them would report used as total.
        criteria.andStatusNotEqualTo(ResourceConstants.IpStatus.available.toString());
        long used = vmIpMapper.countByExample(vmIpExample);
        Map<String, Long> result = new HashMap<>();
        result.put("total", total);
        result.put("used", used);
        return result;
    }

    @Transactional
    public void saveIpPool(IpPoolDTO ipPoolDto) throws Exception {
        // A blank id marks a new pool: it gets a UUID and a creation time before the existence
        // check below.
        if (StringUtils.isBlank(ipPoolDto.getId())) {
            ipPoolDto.setId(UUIDUtil.newUUID());
            ipPoolDto.setCreateTime(System.currentTimeMillis());
        }
        VmIpPool vmIpPool = ipPoolDto.toVmIpPool();
        // Inserts when no row has this id, otherwise updates only the non-null fields. A
        // constraint violation on insert is reported as the pool already existing.
        if (vmIpPoolMapper.selectByPrimaryKey(ipPoolDto.getId()) == null) {
            try {
                vmIpPoolMapper.insertSelective(vmIpPool);
                OperationLogService.log(null, vmIpPool.getId(), vmIpPool.getName(), "IP_POOL", "新建", null);
            } catch (DataIntegrityViolationException e) {
                throw new Exception("当前 IP 池已存在");
            }
        } else {
            OperationLogService.log(null, vmIpPool.getId(), vmIpPool.getName(), "IP_POOL", "更新", null);
            vmIpPoolMapper.updateByPrimaryKeySelective(vmIpPool);
        }

        // Both arrays must be non-null. Arrays.asList on a null array throws, so callers pass an
        // empty array to mean no accounts or networks.
        List<String> newAccountIds = Arrays.asList(ipPoolDto.getAccountIds());
        List<String> newNetworkIds = Arrays.asList(ipPoolDto.getNetworkIds());
        List<String> oldAccountIds = getAccountIds(ipPoolDto.getId());
        // Set difference both ways. With old accounts [a, b] and new [b, c], delAccountIds is [a]
        // and addAccountIds is [c], and account b keeps its existing link row.
        List<String> delAccountIds = (List<String>) CollectionUtils.removeAll(oldAccountIds, newAccountIds);
        List<String> addAccountIds = (List<String>) CollectionUtils.removeAll(newAccountIds, oldAccountIds);

        List<String> networkIpPoolPrimaryKey = null;
        if (CollectionUtils.isNotEmpty(delAccountIds)) {
            IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
            IpPoolAccountExample.Criteria criteria = ipPoolAccountExample.createCriteria();
            criteria.andCloudAccountIdIn(delAccountIds);
            criteria.andIpPoolIdEqualTo(ipPoolDto.getId());
            ipPoolAccountMapper.deleteByExample(ipPoolAccountExample);
        }

        // Network links are replaced wholesale: all links of the pool are deleted and one row is
        // inserted per submitted network id.
        NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
        networkIpPoolExample.createCriteria().andIpPoolIdEqualTo(ipPoolDto.getId());
        networkIpPoolMapper.deleteByExample(networkIpPoolExample);

        for (String networkId : newNetworkIds) {
            NetworkIpPool networkIpPool = new NetworkIpPool();
            networkIpPool.setId(UUIDUtil.newUUID());
            networkIpPool.setIpPoolId(ipPoolDto.getId());
            networkIpPool.setCloudNetworkId(networkId);
            networkIpPoolMapper.insertSelective(networkIpPool);
        }

        // 判断新分配的账号是否已经有重复，账号间ip不能交叉使用
        String accountId = allowAddAccount(addAccountIds, ipPoolDto.getId());
        // Runs after the network rewrite but before any new account link is written. The
        // RuntimeException lets the transaction roll back the pool, network and removed-account
        // changes of this save.
        if (accountId != null) {
            throw new RuntimeException("IP池不能分配给：" + cloudAccountMapper.selectByPrimaryKey(accountId).getName());
        }
        // Inserts one link row per newly added account, with a fresh UUID each. Accounts already
        // linked are not touched.
        int len = addAccountIds.size();
        for (int i = 0; i < len; i++) {
            IpPoolAccount ipPoolAccount = new IpPoolAccount();
            ipPoolAccount.setId(UUIDUtil.newUUID());
            ipPoolAccount.setIpPoolId(ipPoolDto.getId());
            ipPoolAccount.setCloudAccountId(addAccountIds.get(i));
            ipPoolAccountMapper.insert(ipPoolAccount);
        }
    }

    /**
     * 返回第一个已有IP与该IP池重叠的账号，没有则返回null
     *
     * @param ipPoolId 将要添加的ip地址池
     * @return
     */
    private String allowAddAccount(List<String> accountids, String ipPoolId) {
        // For each candidate account, gathers every address in the pools already linked to it and
        // keeps those also in the target pool. The new account is not linked to this pool yet, so
        // the pool's own rows are not counted. Overlap is decided by VmIp equality through
        // retainAll, and the target pool's addresses are reloaded on every loop.
        for (String accountId : accountids) {
            List<VmIp> tmpList = getVmIpByAccountId(accountId);
            List<VmIp> list = getVmIpByIpPoolId(ipPoolId);
            List<VmIp> tmp = (List<VmIp>) CollectionUtils.retainAll(tmpList, list);
            if (tmp.size() > 0) return accountId;
        }
        return null;
    }

    /**
     * Returns every address row of one pool, in any status.
     */
    public List<VmIp> getVmIpByIpPoolId(String ipPoolId) {
        VmIpExample vmIpExample = new VmIpExample();
        VmIpExample.Criteria criteria = vmIpExample.createCriteria();
        criteria.andIpPoolIdEqualTo(ipPoolId);
        return vmIpMapper.selectByExample(vmIpExample);
    }

    /**
     * Runs one query per pool id and joins the results in the order of the ids given.
     */
    public List<VmIp> getVmIpByIpPoolIds(List<String> ipPoolIds) {
        List<VmIp> list = new ArrayList<>();
        for (String ipPoolId : ipPoolIds) {
            list.addAll(getVmIpByIpPoolId(ipPoolId));
        }
        return list;
    }

    /**
     * All addresses reachable from an account: its linked pool ids first, then the rows of each
     * pool.
     */
    public List<VmIp> getVmIpByAccountId(String accountId) {
        return getVmIpByIpPoolIds(getIpPoolIds(accountId));
    }

    /**
     * 保存Ip
     *
     * @param request
     * @throws Exception
     */
    public void saveIp(String ipPoolId, IpDTO request) throws Exception {

        // Gateway, mask and DNS values are copied onto every generated address unchanged.
        String gateWay = request.getGateway();
        String mask = request.getMask();
        String dns1 = request.getDns1();
        String dns2 = request.getDns2();

        List<String> ipList = new ArrayList<>();

        // The mode "single" takes the one given IP. Any other mode expands a start to end range.
        if (StringUtils.equals(request.getNewMode(), "single")) {
            String ip = request.getIp();
            ipList.add(ip);
        } else {
            // With both gateway and mask present, the four-argument IpUtil.getIpRange is used.
            // Otherwise only the start and end addresses are passed.
            if (StringUtils.isNotBlank(gateWay) && StringUtils.isNotBlank(mask)) {
                ipList = IpUtil.getIpRange(request.getStartIp(), request.getEndIp(), gateWay, mask);
            } else {
                ipList = IpUtil.getIpRange(request.getStartIp(), request.getEndIp());
            }
        }

        // An empty expansion stops the save before anything is written.
        if (CollectionUtils.isEmpty(ipList)) {
            throw new Exception("根据起始IP、结束IP、网关、子网掩码无法计算IP");
        }

        // Account ids of the target pool. Both the duplicate check and the server match below are
        // limited to these accounts.
        List<String> accountIds = getAccountIds(ipPoolId);

        IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
        ipPoolAccountExample.createCriteria().andCloudAccountIdIn(accountIds);

        List<IpPoolAccount> ipPoolAccountList = ipPoolAccountMapper.selectByExample(ipPoolAccountExample);
        // Checks every pool linked to any of this pool's accounts, including this pool itself, and
        // fails on the first address already present there. No row is inserted when it fails.
        for (IpPoolAccount ipPoolAccount : ipPoolAccountList) {
            VmIpExample vmIpExample = new VmIpExample();
            VmIpExample.Criteria criteria1 = vmIpExample.createCriteria();
            criteria1.andIpPoolIdEqualTo(ipPoolAccount.getIpPoolId()).andIpIn(ipList);
            // The text "limit 1" is appended after the ORDER BY column, so at most one conflicting
            // row is fetched for the error message.
            vmIpExample.setOrderByClause("ip limit 1");
            List<VmIp> validateResut = vmIpMapper.selectByExample(vmIpExample);
            if (CollectionUtils.isNotEmpty(validateResut)) {
                throw new Exception("IP已存在: " + validateResut.get(0).getIp());
            }
        }

        CloudServerExample cloudServerExample = new CloudServerExample();
        // Adds one OR branch per new address: servers of the pool's accounts that are not Deleted
        // and whose ipArray text contains the address.
        for (String ip : ipList) {
            CloudServerExample.Criteria criteria1 = cloudServerExample.createCriteria();
            criteria1.andAccountIdIn(accountIds).andInstanceStatusNotEqualTo(F2CInstanceStatus.Deleted.name()).andIpArrayLike("%" + ip + "%");
            cloudServerExample.or(criteria1);
        }

        Map<String, String> ipMap = new HashMap<>();
        cloudServerMapper.selectByExample(cloudServerExample).forEach(cloudServer -> getIpByServer(cloudServer).forEach(serverIp -> ipMap.put(serverIp, cloudServer.getId())));

        for (String ip : ipList) {
            VmIp vmIp = new VmIp();
            vmIp.setId(UUID.randomUUID().toString());
            vmIp.setIpPoolId(ipPoolId);
            vmIp.setIp(ip);
            vmIp.setGateway(gateWay);
            vmIp.setMask(mask);
            vmIp.setDns1(dns1);
            vmIp.setDns2(dns2);
            // An address already found on a server is stored as used by that vm. The rest are
            // inserted without a status, leaving it to the column default.
            if (ipMap.get(ip) != null) {
                vmIp.setResourceType("vm");
                vmIp.setResourceId(ipMap.get(ip));
                vmIp.setStatus(ResourceConstants.IpStatus.used.toString());
            }
            vmIpMapper.insertSelective(vmIp);
        }
        // Queues a ping of the whole pool on pingIpThreadPool, so the inserts are already done
        // when the probes run.
        pingIpThreadPool.addTask(()-> pingIp(ipPoolId));
    }

    /**
     * ip列表
     *
     * @param vmIp
     * @return
     */
    public List<VmIp> getIp(VmIp vmIp) {
        // The pool id is always a filter. Each non-blank text field adds a substring match and
        // status adds an exact match, and all of them must hold.
        VmIpExample vmIpExample = new VmIpExample();
        VmIpExample.Criteria criteria = vmIpExample.createCriteria();
        criteria.andIpPoolIdEqualTo(vmIp.getIpPoolId());
        if (StringUtils.isNotBlank(vmIp.getIp())) {
            criteria.andIpLike("%" + vmIp.getIp() + "%");
        }
        if (StringUtils.isNotBlank(vmIp.getMask())) {
            criteria.andMaskLike("%" + vmIp.getMask() + "%");
        }
        if (StringUtils.isNotBlank(vmIp.getGateway())) {
            criteria.andGatewayLike("%" + vmIp.getGateway() + "%");
        }
        if (StringUtils.isNotBlank(vmIp.getDns1())) {
            criteria.andDns1Like("%" + vmIp.getDns1() + "%");
        }
        if (StringUtils.isNotBlank(vmIp.getDns2())) {
            criteria.andDns2Like("%" + vmIp.getDns2() + "%");
        }
        if (StringUtils.isNotBlank(vmIp.getStatus())) {
            criteria.andStatusEqualTo(vmIp.getStatus());
        }
        vmIpExample.setOrderByClause("inet_aton(ip)");
        return vmIpMapper.selectByExample(vmIpExample);
    }


    /**
     * 获取虚拟机占用的第一个IP记录
     *
     * @param serverPrimaryKey
     * @return
     */
    private VmIp getIpByServer(String serverPrimaryKey) {
        // A blank id returns null without querying. When several rows point at the server, only
        // the first returned is used, so the other methods that take a server id act on one
        // address.
        if (StringUtils.isBlank(serverPrimaryKey)) {
            return null;
        }
        VmIpExample vmIpExample = new VmIpExample();
        vmIpExample.createCriteria().andResourceIdEqualTo(serverPrimaryKey);
        List<VmIp> list = vmIpMapper.selectByExample(vmIpExample);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 获取可用IP
     *
     * @param ipPoolIds   多个池
     * @param orderItemId
     * @return
     */
    List<VmIp> getAvailableIp(List<String> ipPoolIds, String orderItemId) {
        // Collects the free addresses of the given pools, sorted by numeric IP.
        List<VmIp> result = new ArrayList<>();
        VmIpExample vmIpExample = new VmIpExample();
        VmIpExample.Criteria criteria = vmIpExample.createCriteria();
        criteria.andIpPoolIdIn(ipPoolIds).andStatusEqualTo(ResourceConstants.IpStatus.available.toString());

        if (StringUtils.isNotBlank(orderItemId)) {
            // With an order item id, the addresses that item already holds are also returned in an
            // OR branch. That branch is not limited to the given pools, so a reservation from
            // elsewhere still shows up.
            VmIpExample.Criteria selfCriteria = vmIpExample.createCriteria();
            selfCriteria.andOrderItemIdEqualTo(orderItemId).andStatusNotEqualTo(ResourceConstants.IpStatus.available.toString());
            vmIpExample.or(selfCriteria);
        }
        vmIpExample.setOrderByClause("inet_aton(ip)");
        List<VmIp> vmIps = vmIpMapper.selectByExample(vmIpExample);
        if (CollectionUtils.isNotEmpty(vmIps)) {
            result.addAll(vmIps);
        }

        return result;
    }

    /**
     * 获取可用IP
     *
     * @param resourcePoolId resourcePoolId
     * @param ips            ips
     * @param orderItemId    orderItemId
     * @return VmIp
     */
    List<VmIp> getAvailableIp(String resourcePoolId, List<String> ips, String orderItemId) {
        // The resource pool id and a non-empty IP list are required, and the resource pool row
        // must exist. Both failures are reported through F2CException.throwException.
        if (StringUtils.isEmpty(resourcePoolId) || ips == null || ips.size() == 0) {
            F2CException.throwException("资源池ID和IP均不能为空！");
        }
        ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(resourcePoolId);
        if (resourcePool == null) {
            F2CException.throwException("无法获取资源池！");
        }

        List<VmIp> result = new ArrayList<>();
        // Only pools linked to the resource pool's cloud account are searched. An account with no
        // pools gives an empty list.
        List<String> ipPoolIds = getIpPoolIds(resourcePool.getAccountId());
        if (ipPoolIds.size() > 0) {
            VmIpExample vmIpExample = new VmIpExample();
            VmIpExample.Criteria criteria = vmIpExample.createCriteria();
            // First branch: the requested addresses that are free. Second branch: the same
            // addresses already held by this order item. Both are limited to the account's pools.
            criteria.andStatusEqualTo(ResourceConstants.IpStatus.available.toString()).andIpPoolIdIn(ipPoolIds).andIpIn(ips);

            VmIpExample.Criteria criteria2 = vmIpExample.createCriteria();
            criteria2.andOrderItemIdEqualTo(orderItemId).andStatusNotEqualTo(ResourceConstants.IpStatus.available.toString()).andIpPoolIdIn(ipPoolIds).andIpIn(ips);
            vmIpExample.or(criteria2);

            List<VmIp> vmIps = vmIpMapper.selectByExample(vmIpExample);
            if (CollectionUtils.isNotEmpty(vmIps)) {
                result.addAll(vmIps);
            }
        }
        return result;
    }

    /**
     * 获取指定的IP
     *
     * @param ips   ips
     * @param accountId accountId
     * @return VmIp
     */
    List<VmIp> getIpByIp(List<String> ips, String accountId) {
        // Looks up the given addresses in the account's pools whatever their status, so used and
        // free rows are both returned.
        if (StringUtils.isEmpty(accountId) || ips == null || ips.size() == 0) {
            F2CException.throwException("云账号ID和IP均不能为空！");
        }
        List<VmIp> result = new ArrayList<>();
        List<String> ipPoolIds = getIpPoolIds(accountId);
        if (ipPoolIds.size() > 0) {
            VmIpExample vmIpExample = new VmIpExample();
            VmIpExample.Criteria criteria = vmIpExample.createCriteria();
            criteria.andIpPoolIdIn(ipPoolIds).andIpIn(ips);

            List<VmIp> vmIps = vmIpMapper.selectByExample(vmIpExample);
            if (CollectionUtils.isNotEmpty(vmIps)) {
                result.addAll(vmIps);
            }
        }
        return result;
    }

    /**
     * 获取已分配的IP
     *
     * @param resourcePoolId resourcePoolId
     * @param ips            ips
     * @return VmIp
     */
    List<VmIp> getAllocatedIp(String resourcePoolId, List<String> ips) {
        // Same checks as getAvailableIp, then returns the requested addresses of the account's
        // pools in any status.
        if (StringUtils.isEmpty(resourcePoolId) || ips == null || ips.size() == 0) {
            F2CException.throwException("资源池ID和IP均不能为空！");
        }
        ResourcePool resourcePool = resourcePoolMapper.selectByPrimaryKey(resourcePoolId);
        if (resourcePool == null) {
            F2CException.throwException("无法获取资源池！");
        }

        List<VmIp> result = new ArrayList<>();

        List<String> ipPoolIds = getIpPoolIds(resourcePool.getAccountId());
        if (ipPoolIds.size() > 0) {
            VmIpExample vmIpExample = new VmIpExample();
            VmIpExample.Criteria criteria = vmIpExample.createCriteria();
            criteria.andIpPoolIdIn(ipPoolIds).andIpIn(ips);

            List<VmIp> vmIps = vmIpMapper.selectByExample(vmIpExample);
            if (CollectionUtils.isNotEmpty(vmIps)) {
                result.addAll(vmIps);
            }
        }
        return result;
    }

    /**
     * 更新IP记录中非空的字段
     *
     * @param vmIp vmIp
     * @return int
     */
    int updateIpWithResource(VmIp vmIp) {
        // Returns the affected row count from the selective update. Null fields in vmIp keep their
        // stored values.
        return vmIpMapper.updateByPrimaryKeySelective(vmIp);
    }

    /**
     * 虚拟机删除后，ip应重新置为可用
     *
     * @param cloudServerId cloudServerId
     */
    void releaseServerIp(String cloudServerId) {
        // Frees the first address linked to the server. updateByPrimaryKey writes every column, so
        // the nulls set here really clear the type, order and server links.
        VmIp vmIp = getIpByServer(cloudServerId);
        if (vmIp != null) {
            vmIp.setStatus(ResourceConstants.IpStatus.available.toString());
            vmIp.setResourceType(null);
            vmIp.setOrderItemId(null);
            vmIp.setResourceId(null);

            vmIpMapper.updateByPrimaryKey(vmIp);

        }
    }

    /**
     * 将虚拟机占用的IP重新置为被工单项占用
     *
     * @param cloudServerId cloudServerId
     * @param orderItemId   orderItemId
     */
    void allocateIpForOrder(String cloudServerId, String orderItemId) {
        // Puts a server's address back under an order item. The resourceId is the empty string,
        // not null, which releaseOrderIpsNoResource relies on to catch it through the order type
        // branch.
        VmIp vmIp = getIpByServer(cloudServerId);
        if (vmIp != null) {
            vmIp.setStatus(ResourceConstants.IpStatus.used.toString());
            vmIp.setResourceType("order");
            vmIp.setOrderItemId(orderItemId);
            vmIp.setResourceId("");
            vmIpMapper.updateByPrimaryKey(vmIp);

        }
    }

    /**
     * 解除IP与虚拟机的关联
     *
     * @param cloudServerId cloudServerId
     */
    void revocateServerIp(String cloudServerId) {
        // Clears only the server link. Status, type and order item stay as they are, so the
        // address remains taken.
        VmIp vmIp = getIpByServer(cloudServerId);
        if (vmIp != null) {
            vmIp.setResourceId(null);
            vmIpMapper.updateByPrimaryKey(vmIp);
        }
    }

    /**
     * 回收订单下所有工单项关联的IP
     *
     * @param orderId 订单id
     */
    public void releaseOrderIps(String orderId) {
        // Collects all items of the order and frees every address they hold, whatever the resource
        // type. An order without items changes nothing.
        CheckUtils.checkBlankWithExcetion(orderId, "订单号");
        List<OrderItem> orderItems = orderItemMapper.selectByExample(
                new OrderItemExample() {{
                    createCriteria().andOrderIdEqualTo(orderId);
                }});
        if (orderItems.size() > 0) {
            List<String> orderItemIds = orderItems.stream().map(OrderItem::getId).collect(Collectors.toList());
            releaseOrderItemIps(orderItemIds);
        }
    }

    /**
     * 回收订单中尚未关联资源或仍被订单占用的IP
     *
     * @param orderId orderId
     */
    public void releaseOrderIpsNoResource(String orderId) {
        // Frees only the addresses of the order's items that are not yet on a server.
        CheckUtils.checkBlankWithExcetion(orderId, "订单号");
        List<OrderItem> orderItems = orderItemMapper.selectByExample(
                new OrderItemExample() {{
                    createCriteria().andOrderIdEqualTo(orderId);
                }});
        if (orderItems.size() > 0) {
            List<String> orderItemIds = orderItems.stream().map(OrderItem::getId).collect(Collectors.toList());
            VmIpExample example = new VmIpExample();
            // This branch catches addresses of the items with no resource id at all.
            example.or(example.createCriteria().andOrderItemIdIn(orderItemIds).andResourceIdIsNull());
            // This branch catches addresses reserved by takeUpIpsWithLock or allocateIpForOrder,
            // whose resourceId is the empty string and would miss the IS NULL branch above.
            example.or(example.createCriteria().andOrderItemIdIn(orderItemIds).andResourceTypeEqualTo("order"));
            updateIpByExample(example, vmIp -> {
                vmIp.setStatus(ResourceConstants.IpStatus.available.toString());
                vmIp.setResourceType(null);
                vmIp.setOrderItemId(null);
                vmIp.setResourceId(null);
                return vmIp;
            });
        }
    }

    /**
     * 在分布式锁内为工单项占用IP
     * <p>
     * 先释放工单项原有的其他IP，再占用列表中的IP
     *
     * @param vmIpList  vmIpList
     * @param orderItemId orderItemId
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void takeUpIpsWithLock(List<VmIp> vmIpList, String orderItemId) throws Exception {
        // An empty list returns without taking the lock, so no earlier reservation of the item is
        // released.
        if (CollectionUtils.isEmpty(vmIpList)) return;
        DistributedLock distributedLock = new DistributedLock();
        // ALLOCATE_IP_LOCK is the same key used by enableUsed and the pingIp write-back, so their
        // changes are run through the lock service with one shared key.
        distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());

        // Releases first and then takes. Addresses in the new list keep their rows and are simply
        // rewritten, while those dropped from the item's list become free.
        distributedLockService.run(distributedLock, () -> {
            // 释放工单项已关联但不在本次列表中的IP
            releaseOrderItemIps(orderItemId, vmIpList);
            // 重新关联
            vmIpList.forEach(vmIp -> {
                if (vmIp.getId() != null) {
                    VmIp tmpSfIp = new VmIp();
                    tmpSfIp.setId(vmIp.getId());
                    tmpSfIp.setStatus(ResourceConstants.IpStatus.used.toString());
                    // The empty string, not null, is set on purpose: updateIp is selective and
                    // would skip a null, leaving an old server id in place.
                    tmpSfIp.setResourceId("");
                    tmpSfIp.setResourceType("order");
                    tmpSfIp.setOrderItemId(orderItemId);
                    updateIp(tmpSfIp);
                }
            });
        }, 60, TimeUnit.MINUTES);
    }

    /**
     * 将工单项关联的ip释放（vmIpList中的除外）
     *
     * @param orderItemId orderItemId
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void releaseOrderItemIps(String orderItemId, List<VmIp> vmIpList) {
        // A blank item id does nothing. Only rows of type order are freed, so addresses the item
        // already passed to a vm are kept.
        if (StringUtils.isNotBlank(orderItemId)) {
            VmIpExample example = new VmIpExample();
            VmIpExample.Criteria criteria = example.createCriteria();
            criteria.andOrderItemIdEqualTo(orderItemId).andResourceTypeEqualTo("order");
            if (CollectionUtils.isNotEmpty(vmIpList)) {
                // Ids of the addresses being kept are excluded from the release. An empty list
                // skips this filter and frees everything the item holds.
                criteria.andIdNotIn(vmIpList.stream().map(VmIp::getId).collect(Collectors.toList()));
            }
            updateIpByExample(
                    example,
                    vmIp -> {
                        vmIp.setStatus(ResourceConstants.IpStatus.available.toString());
                        vmIp.setResourceType(null);
                        vmIp.setOrderItemId(null);
                        vmIp.setResourceId(null);
                        return vmIp;
                    }
            );
        }
    }

    /**
     * 释放多个工单项关联的ip
     *
     * @param orderItemIds orderItemIds
     */
    public void releaseOrderItemIps(List<String> orderItemIds) {
        // Frees every address held by any of the items, with no filter on resource type. A null or
        // empty list does nothing.
        if (CollectionUtils.isNotEmpty(orderItemIds)) {
            VmIpExample example = new VmIpExample();
            example.createCriteria().andOrderItemIdIn(orderItemIds);
            updateIpByExample(
                    example,
                    vmIp -> {
                        vmIp.setStatus(ResourceConstants.IpStatus.available.toString());
                        vmIp.setResourceType(null);
                        vmIp.setOrderItemId(null);
                        vmIp.setResourceId(null);
                        return vmIp;
                    }
            );
        }
    }

    /**
     * 同一事务中完成 IP 释放
     *
     * @param vmIps vmIps
     */
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    void releaseAll(List<VmIp> vmIps) {
        // A null or empty list returns early. Otherwise all ids go to extIpMapper.releaseAll in
        // one call.
        if (CollectionUtils.isEmpty(vmIps)) {
            return;
        }
        extIpMapper.releaseAll(vmIps.stream().map(VmIp::getId).collect(Collectors.toList()));
    }

    /**
     * 从工单项获取IP
     *
     * @param orderItemId orderItemId
     * @return List
     */
    public List<VmIp> getOrderItemIp(String orderItemId) {
        // A blank item id returns null rather than an empty list, so callers must check for null.
        if (StringUtils.isNotBlank(orderItemId)) {
            VmIpExample vmIpExample = new VmIpExample();
            vmIpExample.createCriteria().andOrderItemIdEqualTo(orderItemId);
            return vmIpMapper.selectByExample(vmIpExample);
        }
        return null;
    }

    public List<String> getIpByServer(CloudServer cloudServer) {
        List<String> result = new ArrayList<>();
        if (cloudServer == null) {
            return result;
        }
        try {
            if (StringUtils.isNotBlank(cloudServer.getIpArray())) {
                JSONArray ipList = JSONObject.parseArray(cloudServer.getIpArray());
                if (ipList != null && ipList.size() > 0) {
                    for (int i = 0; i < ipList.size(); i++) {
                        if (StringUtils.isNotBlank(ipList.getString(i))) {
                            result.add(ipList.getString(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("failed to get ip list by server.", e);
        }
        return result;
    }

    /**
     * Resolves pool ids through the network names of the account. No ids returns the shared
     * immutable Collections.EMPTY_LIST, so callers must not add to the result.
     */
    public List<VmIpPool> getIpPoolByNetworkName(List<String> networkNames, String accountId) {
        List<String> ids = cloudNetworkService.getIpPoolIdsByNetworkName(networkNames, accountId);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.EMPTY_LIST;
        }
        return vmIpPoolMapper.selectByExample(new VmIpPoolExample() {{
            createCriteria().andIdIn(ids);
        }});
    }


    /**
     * enable one used ip
     *
     * @param vmIp must have an id param
     */
    public void enableUsed(VmIp vmIp) throws Exception {
        // 通过分布式锁对工单项引起的ip变更加锁，来控制并发
        DistributedLock distributedLock = new DistributedLock();
        // The checks below run through the lock service under the same ALLOCATE_IP_LOCK key as the
        // order and ping write-backs.
        distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());
        distributedLockService.run(distributedLock, () -> {
            // Any address that vmService.getConnectableIps returns for this single-element list
            // means it is live on the network, and the enable is refused with the address in the
            // message.
            List<VmIp> connectableIps = vmService.getConnectableIps(new ArrayList<VmIp>() {
                {
                    add(vmIp);
                }
            });
            if (connectableIps.size() > 0) {
                F2CException.throwException("检查到所选IP正在被其他设备使用, ip地址如下:" + Arrays.toString(connectableIps.stream().map(VmIp::getIp).toArray()));
            }
            // 检查是否被虚拟机占用
            List<CloudServer> existsServers = cloudServerMapper.selectByExample(new CloudServerExample() {{
                createCriteria()
                        .andInstanceStatusNotEqualTo(ResourceConstants.ServerStatus.Deleted.name())
                        .andIpArrayLike("%" + vmIp.getIp() + "%");
            }});
            // Maps every address listed by the LIKE-matched servers to its server id. The
            // containsKey check below then needs an exact string match, which rules out substring
            // hits.
            Map<String, String> ipListResources = new HashMap<>();
            existsServers.stream().forEach(obj -> {
                if (obj.getIpArray() != null) {
                    JSONArray jsonArray = JSON.parseArray(obj.getIpArray());
                    List<String> list = jsonArray.toJavaList(String.class);
                    if (list != null) {
                        list.forEach(ip -> {
                            String s = ipListResources.put(ip, obj.getId());
                        });
                    }
                }
            });

            if (ipListResources.keySet().contains(vmIp.getIp())) {
                // Before refusing, a missing server link is recorded: the type becomes vm and the
                // resourceId becomes the matching server, through a selective update.
                if (StringUtils.isBlank(vmIp.getResourceId())) {
                    VmIp newIp = new VmIp();
                    newIp.setId(vmIp.getId());
                    newIp.setResourceType("vm");
                    newIp.setResourceId(ipListResources.get(vmIp.getIp()));
                    updateIp(newIp);
                }
                F2CException.throwException("检查到所选IP已被虚拟机使用");
            }

            // 检查是否被订单占用
            VmIp oldIp = vmIpMapper.selectByPrimaryKey(vmIp.getId());
            // Reads the stored row, since the argument may carry stale fields. The id must exist,
            // because a missing row leaves oldIp null before the type check.
            if (StringUtils.equals(oldIp.getResourceType(), "order")) {
                F2CException.throwException("检查到所选IP已被审批中的订单占用 " + oldIp.getResourceId());
            }
        }, 60, TimeUnit.MINUTES);
    }

    /**
     * ping IP
     *
     * @param ipPoolId 为空时ping所有IP池
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void pingIp(String ipPoolId) {

        List<VmIpPool> ipPools;
        // A non-blank id probes just that pool through a VmIpPool holding only the id. Otherwise
        // every pool is probed one after another.
        if (StringUtils.isNotBlank(ipPoolId)) {
            ipPools = new ArrayList<VmIpPool>() {
                {
                    add(new VmIpPool() {
                        {
                            setId(ipPoolId);
                        }
                    });
                }
            };
        } else {
            // A null example selects every pool row.
            ipPools = vmIpPoolMapper.selectByExample(null);
        }

        for (VmIpPool ipPool : ipPools) {
            try {
                // Vectors because the parallel stream below adds to both lists from several
                // threads.
                List<String> reachableIds = new Vector<>();
                List<String> unreachableIds = new Vector<>();

                VmIpExample example = new VmIpExample();
                // Candidates are free addresses plus those marked used by ping. Manual, vm and
                // order holds are never probed.
                example.or().andIpPoolIdEqualTo(ipPool.getId()).andStatusEqualTo(ResourceConstants.IpStatus.available.name());
                example.or().andIpPoolIdEqualTo(ipPool.getId()).andStatusEqualTo(ResourceConstants.IpStatus.used.name()).andResourceTypeEqualTo(RESOURCE_TYPE_OF_PING);
                List<VmIp> ips = vmIpMapper.selectByExample(example);
                // Each address gets an ICMP or echo reachability test with a 3000 ms timeout. An
                // IOException puts the id in neither list, so its status is left as it was.
                ips.parallelStream().forEach(ip -> {
                    try {
                        if (InetAddress.getByName(ip.getIp()).isReachable(3000)) {
                            reachableIds.add(ip.getId());
                        } else {
                            unreachableIds.add(ip.getId());
                        }
                    } catch (IOException e) {
                    }
                });
                // 通过分布式锁对工单项引起的ip变更加锁，来控制并发
                DistributedLock distributedLock = new DistributedLock();
                distributedLock.setKey(DistributeLockConstants.ALLOCATE_IP_LOCK.name());
                // Write-back happens under the lock after all probes finish, so the probing itself
                // never holds the lock.
                distributedLockService.run(distributedLock, () -> {
                    if (CollectionUtils.isNotEmpty(reachableIds)) {
                        // setReachableIpUsed changes only rows that are still available. An
                        // address an order reserved during the probe is not overwritten.
                        setReachableIpUsed(reachableIds);
                    }
                    if (CollectionUtils.isNotEmpty(unreachableIds)) {
                        // Only rows still used with type ping are freed. An address taken by an
                        // order or a manual hold since the probe keeps its state.
                        VmIpExample reachableIpExample = new VmIpExample();
                        reachableIpExample
                                .createCriteria()
                                .andIdIn(unreachableIds)
                                .andStatusEqualTo(ResourceConstants.IpStatus.used.name())
                                .andResourceTypeEqualTo(RESOURCE_TYPE_OF_PING)
                        ;

                        updateIpByExample(reachableIpExample, vmIp -> {
                            vmIp.setStatus(ResourceConstants.IpStatus.available.name());
                            vmIp.setResourceType(null);
                            return vmIp;
                        });
                    }
                }, 60, TimeUnit.MINUTES);

                // 每个池之间间隔10秒
                Thread.sleep(10000);
            } catch (Exception e) {
                // A failure in one pool is logged and the loop goes on to the next. The 10 second
                // pause also follows the last pool.
                LogUtil.error(e.getMessage(), e);
            }
        }
    }

    /**
     * set the reachable available ips to used by ping
     *
     * @param reachableIds reachableIds
     */
    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.REQUIRED)
    public void setReachableIpUsed(List<String> reachableIds) {
        // An empty list writes nothing.
        if (CollectionUtils.isEmpty(reachableIds)) {
            return;
        }
        VmIpExample reachableIpExample = new VmIpExample();
        reachableIpExample
                .createCriteria()
                .andIdIn(reachableIds)
                .andStatusEqualTo(ResourceConstants.IpStatus.available.name())
        ;
        // Only status and resource type are set, and the update is selective, so the other columns
        // of matched rows are kept.
        VmIp ip = new VmIp();
        ip.setStatus(ResourceConstants.IpStatus.used.name());
        ip.setResourceType(RESOURCE_TYPE_OF_PING);
        vmIpMapper.updateByExampleSelective(ip, reachableIpExample);
    }

    /**
     * Loads the matching rows, lets the function change each one, then writes each back with a
     * full updateByPrimaryKey. This is how the nulls set by release callbacks reach the database,
     * one update per row.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED, propagation = Propagation.REQUIRED)
    public void updateIpByExample(VmIpExample example, Function<VmIp, VmIp> function) {
        List<VmIp> vmIpList = vmIpMapper.selectByExample(example);
        vmIpList.forEach(vmIp -> {
            vmIp = function.apply(vmIp);
            vmIpMapper.updateByPrimaryKey(vmIp);
        });
    }

    /**
     * 导出ip池
     *
     * @param request 查询参数
     * @return byte[] excel
     */
    public byte[] exportIpPools(ExcelExportRequest request) throws  Exception {
        // Request params are copied onto an IpPoolRequest by BeanUtils.populate, and that request
        // drives extIpMapper.search.
        Map<String, Object> params = request.getParams();
        IpPoolRequest ipPoolRequest = new IpPoolRequest();
        if (MapUtils.isNotEmpty(params)) {
            // 复制指定的属性
            BeanUtils.populate(ipPoolRequest, params);
        }
        request.getColumns();
        List<IpPoolDTO> cloudServerDTOS = search(ipPoolRequest);
        List<List<Object>> data = cloudServerDTOS.stream().map(ipPoolDTO -> {
            return new ArrayList<Object>() {
                {
                    request.getColumns().forEach(column -> {
                        try {
                            // Each column key goes through ExcelExportUtils.underlineToCamelCase,
                            // is capitalized and prefixed with get, and the getter is called by
                            // reflection. On a reflection failure the error is logged and no cell
                            // is added for that column.
                            add(MethodUtils.invokeMethod(ipPoolDTO, "get" + StringUtils.capitalize(ExcelExportUtils.underlineToCamelCase(column.getKey()))));
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            LogUtil.error("导出 vm_ip_pool excel error: ", ExceptionUtils.getStackTrace(e));
                        }
                    });
                }
            };
        }).collect(Collectors.toList());

        // Header cells are the column values in request order, so they line up with the cells
        // added per column above.
        return ExcelExportUtils.exportExcelData("资源详情", request.getColumns().stream().map(ExcelExportRequest.Column::getValue).collect(Collectors.toList()), data);
    }

    /**
     * 查询IP池
     *
     * @param ipPoolRequest 查询参数
     * @return IpPoolDTO lst
     */
    private List<IpPoolDTO> search(IpPoolRequest ipPoolRequest) {
        return extIpMapper.search(ipPoolRequest);
    }

    /**
     * 导出IP
     *
     * @param request 请求参数
     * @param ipPoolId 请求池ID
     * @return byte[]
     */
    public byte[] exportIps(ExcelExportRequest request, String ipPoolId) throws Exception {
        // The pool id is set before populate, so a poolId value in params would overwrite it.
        // Reflection errors during populate are dropped and the export goes on with the fields
        // already set.
        Map<String, Object> params = request.getParams();
        VmIp ip = new VmIp();
        ip.setIpPoolId(ipPoolId);
        if (MapUtils.isNotEmpty(params)) {
            // 复制指定的属性
            try {
                BeanUtils.populate(ip, params);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
        }

        List<ExcelExportRequest.Column> columns = request.getColumns();
        List<VmIp> ips = getIp(ip);
        List<List<Object>> data = ips.stream().map(vmIp -> {
            return new ArrayList<Object>() {
                {
                    columns.forEach(column -> {
                        try {
                            switch (column.getKey()) {
                                // The platform column shows a status label instead of a getter
                                // value. A status other than used gives 空闲. Used with type vm
                                // gives 已分配, and used with any other type, including ping and
                                // manual, gives 被占用.
                                case "platform": {
                                    String status = vmIp.getStatus();
                                    String statusLabel = "空闲";
                                    if (StringUtils.equals(status, ResourceConstants.IpStatus.used.toString())) {
                                        if (StringUtils.equals(vmIp.getResourceType(), "vm")) {
                                            statusLabel = "已分配";
                                        } else {
                                            statusLabel = "被占用";
                                        }
                                    }
                                    add(statusLabel);
                                    break;
                                }
                                default: {
                                    // Every other column is read by reflection, the same way as in
                                    // exportIpPools.
                                    add(MethodUtils.invokeMethod(vmIp, "get" + StringUtils.capitalize(ExcelExportUtils.underlineToCamelCase(column.getKey()))));
                                    break;
                                }
                            }
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            LogUtil.error("导出 vm_ip excel error: ", ExceptionUtils.getStackTrace(e));
                        }
                    });
                }
            };
        }).collect(Collectors.toList());

        return ExcelExportUtils.exportExcelData("IP列表", request.getColumns().stream().map(ExcelExportRequest.Column::getValue).collect(Collectors.toList()), data);
    }


    public List<String> getAllIpPoolIds() {
        // A null example returns every pool, and only their ids are kept.
        return vmIpPoolMapper.selectByExample(null).stream().map(VmIpPool::getId).collect(Collectors.toList());
    }


    /**
     * 依据IP及accountId获取对应的IP记录
     *
     * @param accountId 云账号ID
     * @param ip        IP地址
     * @return VmIp
     */
    public VmIp getAvailableVmIpByIpAndAccountId(String accountId, String ip) {
        // An account with no linked pool fails at once with a RuntimeException naming the IP and
        // account.
        IpPoolAccountExample ipPoolAccountExample = new IpPoolAccountExample();
        ipPoolAccountExample.createCriteria().andCloudAccountIdEqualTo(accountId);
        List<IpPoolAccount> ipPoolAccountList = ipPoolAccountMapper.selectByExample(ipPoolAccountExample);
        if (ipPoolAccountList.size() == 0) {
            throw new RuntimeException(String.format("所填写IP尚未分配至云账号，ip:%s，云账号ID:%s ", ip, accountId));
        }
        List<String> ipPoolIds = ipPoolAccountList.stream().map(IpPoolAccount::getIpPoolId).collect(Collectors.toList());
        VmIpExample ipExample = new VmIpExample();
        ipExample.createCriteria().andIpEqualTo(ip).andIpPoolIdIn(ipPoolIds);
        List<VmIp> results = vmIpMapper.selectByExample(ipExample);
        // Exactly one match is returned whatever its status. Zero matches and more than one match
        // each raise a RuntimeException with its own message.
        if (results.size() == 1) {
            return results.get(0);
        }
        if (results.size() < 1) {
            throw new RuntimeException(String.format("云账号下不存在IP：%s，云账号ID：%s", ip, accountId));
        }

        throw new RuntimeException(String.format("同一云账号下存在重复IP，IP：%s，云账号ID：%s", ip, accountId));
    }
}
