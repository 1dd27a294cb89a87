/*
 * Reads and maintains cloud networks and their many-to-many link to IP pools. Each link is stored
 * as a NetworkIpPool row joining a network's row id to an IP pool id. The listing methods take
 * network detail rows from ExtNetworkIpPoolMapper and attach the linked pool ids and their count.
 * getDatacenterAndCluster then adds datacenter and cluster names from the cluster-network mapping
 * table. Two keys appear throughout: a network's row id, used by the pool links, and its
 * networkId, used by the cluster mapping and by account lookups. Link maintenance checks for an
 * existing pair before inserting or deleting, which keeps each network and pool pair unique.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.mapper.CloudAccountMapper;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.CloudClusterNetworkMapping;
import com.bralelor.vm.base.domain.CloudClusterNetworkMappingExample;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.CloudNetworkExample;
import com.bralelor.vm.base.domain.NetworkIpPool;
import com.bralelor.vm.base.domain.NetworkIpPoolExample;
import com.bralelor.vm.base.domain.ext.ExtNetworkIpPool;
import com.bralelor.vm.base.mapper.CloudClusterNetworkMappingMapper;
import com.bralelor.vm.base.mapper.CloudNetworkMapper;
import com.bralelor.vm.base.mapper.NetworkIpPoolMapper;
import com.bralelor.vm.base.mapper.ext.ExtNetworkIpPoolMapper;
import com.bralelor.vm.dto.request.CloudNetworkRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CloudNetworkService {

    @Resource
    private CloudNetworkMapper cloudNetworkMapper;
    @Resource
    private CloudClusterNetworkMappingMapper clusterNetworkMappingMapper;
    @Resource
    private NetworkIpPoolMapper networkIpPoolMapper;
    @Resource
    private CloudNetworkMapper networkMapper;
    @Resource
    private CloudAccountMapper accountMapper;
    @Resource
    private ExtNetworkIpPoolMapper extNetworkIpPoolMapper;

    /**
     * Runs one pool query and one mapping query for each network returned, so the cost grows with
     * the number of networks listed. Filtering comes only from request, through listNetworkDetail.
     */
    public List<ExtNetworkIpPool> getCloudNetworks(List<String> credentialIds, CloudNetworkRequest request) {
        //获取基础网络信息
        List<ExtNetworkIpPool> extNetworkIpPoolList = new ArrayList<>();
        List<ExtNetworkIpPool> extNetworkIpPools = extNetworkIpPoolMapper.listNetworkDetail(request);
        for (ExtNetworkIpPool extNetworkIpPool : extNetworkIpPools) {
            NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
            NetworkIpPoolExample.Criteria criteria1 = networkIpPoolExample.createCriteria();
            // Pool links are matched on the detail row's id, which is the network row id, not its
            // networkId.
            criteria1.andCloudNetworkIdEqualTo(extNetworkIpPool.getId());
            List<String> ipPoolIds = new ArrayList<>();
            List<NetworkIpPool> networkIpPools = networkIpPoolMapper.selectByExample(networkIpPoolExample);
            for (NetworkIpPool networkIpPool : networkIpPools) {
                ipPoolIds.add(networkIpPool.getIpPoolId());
            }
            // The count and the id array always agree. A network with no links gets 0 and an empty
            // array, not null.
            extNetworkIpPool.setIpPoolCount(ipPoolIds.size());
            extNetworkIpPool.setIpPoolIds(ipPoolIds.toArray(new String[ipPoolIds.size()]));
            // 获取数据中心和集群信息
            ExtNetworkIpPool networkIpPool = getDatacenterAndCluster(extNetworkIpPool);
            extNetworkIpPoolList.add(networkIpPool);
        }
        return extNetworkIpPoolList;
    }

    /**
     * Does the same enrichment as getCloudNetworks, but the mapper receives a map holding both the
     * id list and the request. A null or empty id list returns a new empty list without querying.
     */
    public List<ExtNetworkIpPool> getCloudNetworksInNetworkIds(List<String> networkIds, CloudNetworkRequest request) {
        if (CollectionUtils.isEmpty(networkIds)) {
            return new ArrayList<>();
        }

        //获取基础网络信息
        List<ExtNetworkIpPool> extNetworkIpPoolList = new ArrayList<>();
        // Double-brace initialization creates an anonymous HashMap subclass that captures
        // networkIds and request. The keys "networkIds" and "request" are the names under which
        // the mapper receives the two values.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("networkIds", networkIds);
            put("request", request);
        }};
        List<ExtNetworkIpPool> extNetworkIpPools = extNetworkIpPoolMapper.listNetworkDetails(params);

        for (ExtNetworkIpPool extNetworkIpPool : extNetworkIpPools) {
            NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
            NetworkIpPoolExample.Criteria criteria1 = networkIpPoolExample.createCriteria();
            criteria1.andCloudNetworkIdEqualTo(extNetworkIpPool.getId());
            List<String> ipPoolIds = new ArrayList<>();
            List<NetworkIpPool> networkIpPools = networkIpPoolMapper.selectByExample(networkIpPoolExample);
            for (NetworkIpPool networkIpPool : networkIpPools) {
                ipPoolIds.add(networkIpPool.getIpPoolId());
            }
            extNetworkIpPool.setIpPoolCount(ipPoolIds.size());
            extNetworkIpPool.setIpPoolIds(ipPoolIds.toArray(new String[ipPoolIds.size()]));
            // 获取数据中心和集群信息
            ExtNetworkIpPool networkIpPool = getDatacenterAndCluster(extNetworkIpPool);
            extNetworkIpPoolList.add(networkIpPool);
        }
        return extNetworkIpPoolList;
    }


    /**
     * Unlike the two list methods, this one does not fill the IP pool ids or count; it adds only
     * datacenter and cluster names. A null or empty array returns null, not an empty list, so
     * callers must check for null.
     */
    public List<ExtNetworkIpPool> getNetworkIpPoolByNetworkIds(String[] ids) {
        if (ArrayUtils.isNotEmpty(ids)) {
            List<ExtNetworkIpPool> extNetworkIpPoolList = new ArrayList<>();
            List<ExtNetworkIpPool> extNetworkIpPools = extNetworkIpPoolMapper.getNetworkByIds(Arrays.asList(ids));
            for (ExtNetworkIpPool extNetworkIpPool : extNetworkIpPools) {
                ExtNetworkIpPool networkIpPool = getDatacenterAndCluster(extNetworkIpPool);
                extNetworkIpPoolList.add(networkIpPool);
            }
            return extNetworkIpPoolList;
        }
        return null;
    }

    /**
     * Fills the given object in place and returns the same instance. The mapping is matched on
     * networkId and credential id. The two arrays are parallel: index i of clusterNames and of
     * datacenterNames comes from the same mapping row, so a datacenter name repeats once for each
     * of its clusters.
     */
    private ExtNetworkIpPool getDatacenterAndCluster(ExtNetworkIpPool extNetworkIpPool) {
        CloudClusterNetworkMappingExample clusterNetworkMappingExample = new CloudClusterNetworkMappingExample();
        clusterNetworkMappingExample.createCriteria()
                .andNetworkIdEqualTo(extNetworkIpPool.getNetworkId())
                .andCloudCredentialIdEqualTo(extNetworkIpPool.getCloudCredentialId());
        List<String> clusterNames = new ArrayList<>();
        List<String> datacenterNames = new ArrayList<>();

        List<CloudClusterNetworkMapping> clusterNetworkMappings = clusterNetworkMappingMapper.selectByExample(clusterNetworkMappingExample);
        for (CloudClusterNetworkMapping clusterNetworkMapping : clusterNetworkMappings) {
            clusterNames.add(clusterNetworkMapping.getClusterName());
            datacenterNames.add(clusterNetworkMapping.getDatacenter());
        }
        extNetworkIpPool.setDatacenterNames(datacenterNames.toArray(new String[datacenterNames.size()]));
        extNetworkIpPool.setClusterNames(clusterNames.toArray(new String[clusterNames.size()]));
        return extNetworkIpPool;
    }

    /**
     * 获取有效的云账号ID
     *
     * @return
     */
    public List<String> getValidCredentialIds() {
       // Delegates to the static AccountService helper, passing in this service's account mapper.
       return AccountService.getValidCredentialIds(accountMapper);
    }

    /**
     * 获取云网络列表并根据云账号进行数据隔离
     *
     * @param credentialIds
     * @param request
     * @return
     */
    private List<CloudNetwork> getValidNetWorks(List<String> credentialIds, CloudNetworkRequest request) {
        // A null or empty credentialIds returns an empty list before any query runs, so no
        // unscoped query is issued.
        if (credentialIds == null || credentialIds.size() < 1) {
            return new ArrayList<>();
        }
        CloudNetwork network = new CloudNetwork();
        network.setCloudCredentialId(request.getAccountId());
        network.setNetworkName(request.getNetworkName());
        CloudNetworkExample networkExample = new CloudNetworkExample();
        CloudNetworkExample.Criteria criteria = networkExample.createCriteria();
        criteria.andCloudCredentialIdIn(credentialIds);

        // The name filter tests for null, not blank, so an empty string still adds a LIKE "%%"
        // condition, which places no real restriction on the name.
        if (network.getNetworkName() != null) {
            criteria.andNetworkNameLike("%" + network.getNetworkName() + "%");

        }
        // When an account id is given, this equality is combined with the IN list, so an account
        // outside credentialIds yields no rows.
        if (network.getCloudCredentialId() != null) {
            criteria.andCloudCredentialIdEqualTo(network.getCloudCredentialId());
        }
        if (StringUtils.isNotBlank(request.getSort())) {
            networkExample.setOrderByClause(request.getSort());
        }
        List<CloudNetwork> list = networkMapper.selectByExample(networkExample);

        return list;
    }

    /**
     * 管理员在因资源监控里将ip池和云网络管理
     *
     * @param networkId
     * @param ipPoolId
     */
    public void addIpPoolToNetwork(String networkId, String ipPoolId) {

        // Checking for an existing pair first makes repeated calls idempotent: linking network A
        // to pool P twice leaves one row.
        List<NetworkIpPool> list = getNetworkIpPoolByNetworkIdAndIpPoolId(networkId, ipPoolId);
        if (list == null || list.size() == 0) {
            NetworkIpPool tmp = new NetworkIpPool();
            tmp.setCloudNetworkId(networkId);
            tmp.setIpPoolId(ipPoolId);
            tmp.setId(UUIDUtil.newUUID());
            networkIpPoolMapper.insert(tmp);
        }
    }

    /**
     * 管理员在因资源监控里将ip池和云网络取消关联
     *
     * @param networkId
     * @param ipPoolId
     */
    public void cancelIpPoolToNetwork(String networkId, String ipPoolId) {

        // Only the first matching link is deleted. addIpPoolToNetwork never inserts a duplicate
        // pair, so that is normally the only match. Nothing happens when the pair is not linked.
        List<NetworkIpPool> list = getNetworkIpPoolByNetworkIdAndIpPoolId(networkId, ipPoolId);
        if (list != null && list.size() > 0) {
            networkIpPoolMapper.deleteByPrimaryKey(list.get(0).getId());
        }
    }

    /**
     * 获取当前ip池能使用的网络id
     *
     * @param ipPoolId
     * @return
     */
    public List<String> getNetworkIds(String ipPoolId) {
        // Returns the network row ids linked to the pool, with no account filter. The two-argument
        // overload adds account scoping.
        NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
        NetworkIpPoolExample.Criteria criteria1 = networkIpPoolExample.createCriteria();
        criteria1.andIpPoolIdEqualTo(ipPoolId);
        List<String> networks = new ArrayList<>();
        List<NetworkIpPool> list = networkIpPoolMapper.selectByExample(networkIpPoolExample);
        for (NetworkIpPool tmp : list) {
            networks.add(tmp.getCloudNetworkId());
        }
        return networks;
    }

    /**
     * 获取当前ip池或者账户id能用的网络id
     *
     * @param ipPoolId
     * @param accountIds
     * @return
     */
    public List<String> getNetworkIds(String ipPoolId, List<String> accountIds) {
        // Returns network row ids. getNetworkIpPoolPrimaryKey walks the same rows but returns the
        // link row ids instead.
        List<String> networks = new ArrayList<>();
        List<NetworkIpPool> list = getNetworks(ipPoolId, accountIds);
        for (NetworkIpPool tmp : list) {
            networks.add(tmp.getCloudNetworkId());
        }
        return networks;
    }

    /**
     * 获取网络ID关联的ipPool返回网络ID和ipPool的关系ID
     *
     * @param ipPoolId
     * @param accountIds
     * @return
     */
    public List<String> getNetworkIpPoolPrimaryKey(String ipPoolId, List<String> accountIds) {
        List<String> networks = new ArrayList<>();
        List<NetworkIpPool> list = getNetworks(ipPoolId, accountIds);
        for (NetworkIpPool tmp : list) {
            networks.add(tmp.getId());
        }
        return networks;
    }

    /**
     * Narrows in two steps. First it collects the row ids of networks owned by the given accounts,
     * then it selects links to those networks, optionally limited to one pool. With no account ids
     * it returns an empty list without querying, even when ipPoolId is set.
     */
    private List<NetworkIpPool> getNetworks(String ipPoolId, List<String> accountIds) {
        CloudNetworkExample cloudNetworkExample = new CloudNetworkExample();
        CloudNetworkExample.Criteria criteria = cloudNetworkExample.createCriteria();
        List<String> tmp = new ArrayList<>();
        List<NetworkIpPool> networkIpPools = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(accountIds)) {
            criteria.andCloudCredentialIdIn(accountIds);
            List<CloudNetwork> cloudNetworks = cloudNetworkMapper.selectByExample(cloudNetworkExample);
            for (CloudNetwork cloudNetwork : cloudNetworks) {
                tmp.add(cloudNetwork.getId());
            }
            // Returning early here keeps an empty IN list out of the second query.
            if (CollectionUtils.isEmpty(tmp)) {
                return networkIpPools;
            }
            NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
            NetworkIpPoolExample.Criteria criteria1 = networkIpPoolExample.createCriteria();
            criteria1.andCloudNetworkIdIn(tmp);
            // A blank ipPoolId returns links to every pool on the account's networks.
            if (StringUtils.isNotBlank(ipPoolId)) {
                criteria1.andIpPoolIdEqualTo(ipPoolId);
            }

            networkIpPools = networkIpPoolMapper.selectByExample(networkIpPoolExample);
        }

        return networkIpPools;
    }

    /**
     * 根据网络Id和ip池Id获取网络和ip池关联的表
     *
     * @param networkId
     * @param ipPoolId
     */
    private List<NetworkIpPool> getNetworkIpPoolByNetworkIdAndIpPoolId(String networkId, String ipPoolId) {

        // Both ids must match. Returning a list lets callers treat zero rows as "not linked".
        NetworkIpPoolExample networkIpPoolExample = new NetworkIpPoolExample();
        NetworkIpPoolExample.Criteria criteria = networkIpPoolExample.createCriteria();
        criteria.andCloudNetworkIdEqualTo(networkId)
                .andIpPoolIdEqualTo(ipPoolId);
        return networkIpPoolMapper.selectByExample(networkIpPoolExample);
    }

    /**
     * 根据网络名称和云账号id获取ippoolid
     *
     * @param networkNames 网络名称
     * @param accountId    云账号id
     * @return ippoolid
     */
    public List<String> getIpPoolIdsByNetworkName(List<String> networkNames, String accountId) {
        // The values in networkNames are compared against the networkId column, together with one
        // account id. The matched network row ids then select the linked pool ids.
        List<String> networkIds = new ArrayList<>();
        networkMapper.selectByExample(new CloudNetworkExample() {{
            createCriteria().andNetworkIdIn(networkNames)
                    .andCloudCredentialIdEqualTo(accountId);
        }}).stream().forEach(cloudNetwork -> networkIds.add(cloudNetwork.getId()));
        if (CollectionUtils.isEmpty(networkIds)) {
            // Collections.EMPTY_LIST is immutable, while the normal path returns a mutable
            // ArrayList, so callers must not add to the result. A pool linked to several matched
            // networks appears once per link.
            return Collections.EMPTY_LIST;
        }
        List<String> ipPoolIds = new ArrayList<>();
        networkIpPoolMapper.selectByExample(new NetworkIpPoolExample() {{
            createCriteria().andCloudNetworkIdIn(networkIds);
        }}).forEach(mapper -> ipPoolIds.add(mapper.getIpPoolId()));
        return ipPoolIds;
    }

    /**
     * First updates the network's non-null fields by row id. Then it copies otherName to every
     * cluster mapping row with the same networkId and credential. Both keys must be set on
     * cloudNetwork for the second step to reach the right rows.
     */
    public void editNetworkOtherName(CloudNetwork cloudNetwork) {
        networkMapper.updateByPrimaryKeySelective(cloudNetwork);
        CloudClusterNetworkMapping clusterNetworkMapping = new CloudClusterNetworkMapping();

        clusterNetworkMapping.setNetworkOtherName(cloudNetwork.getOtherName());

        CloudClusterNetworkMappingExample example = new CloudClusterNetworkMappingExample();
        example.createCriteria()
                .andNetworkIdEqualTo(cloudNetwork.getNetworkId())
                .andCloudCredentialIdEqualTo(cloudNetwork.getCloudCredentialId());
        clusterNetworkMappingMapper.updateByExampleSelective(clusterNetworkMapping, example);
    }

    /**
     * The account and networkId pair is expected to identify one network. If several match, the
     * first returned is used, and null means none matched.
     */
    public CloudNetwork getNetworkByAccoutAndNetworkId(String accountId, String networkId) {
        CloudNetworkExample example = new CloudNetworkExample();
        example.createCriteria().andCloudCredentialIdEqualTo(accountId).andNetworkIdEqualTo(networkId);
        List<CloudNetwork> cloudNetworks = networkMapper.selectByExample(example);
        if(CollectionUtils.isNotEmpty(cloudNetworks)){
            return cloudNetworks.get(0);
        }
        return null;
    }

    public List<NetworkIpPool> getNetworkIpPoolsByNetworkId(String networkId) {
        NetworkIpPoolExample example = new NetworkIpPoolExample();
        example.createCriteria().andCloudNetworkIdEqualTo(networkId);
        return networkIpPoolMapper.selectByExample(example);
    }

    /**
     * A null or empty id list does not short-circuit: the query still runs, with null passed in
     * place of an example.
     */
    public List<CloudNetwork> getNetworkByIds(List<String> ids) {
        if(CollectionUtils.isNotEmpty(ids)){
            CloudNetworkExample example = new CloudNetworkExample();
            example.createCriteria().andIdIn(ids);
            return cloudNetworkMapper.selectByExample(example);
        }
        return cloudNetworkMapper.selectByExample(null);
    }

    /**
     * Follows the same convention as getNetworkByIds: without account ids the query runs with a
     * null example.
     */
    public List<CloudNetwork> getNetworkByAccountIds(List<String> accountIds) {
        if(CollectionUtils.isNotEmpty(accountIds)){
            CloudNetworkExample example = new CloudNetworkExample();
            example.createCriteria().andCloudCredentialIdIn(accountIds);
            return cloudNetworkMapper.selectByExample(example);
        }
        return cloudNetworkMapper.selectByExample(null);
    }

    /**
     * A blank pool id returns null rather than an empty list.
     */
    public List<String> getNetworkByIpPoolIds(String ipPoolId) {
        if(StringUtils.isNotBlank(ipPoolId)){
            NetworkIpPoolExample example = new NetworkIpPoolExample();
            example.createCriteria().andIpPoolIdEqualTo(ipPoolId);
            List<NetworkIpPool> networkIpPools = networkIpPoolMapper.selectByExample(example);
            return networkIpPools.stream().map(NetworkIpPool::getCloudNetworkId).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 获取虚拟机对应的网络信息
     * @param accountId
     * @param ipPoolId
     * @return
     */
    public String getNetworkByVmIp(String accountId, String ipPoolId) {
        // Resolves a pool to a networkId for one account in two steps. The links give candidate
        // network row ids, and those are filtered by account before the first row's networkId is
        // returned.
        NetworkIpPoolExample example = new NetworkIpPoolExample();
        example.createCriteria().andIpPoolIdEqualTo(ipPoolId);
        List<NetworkIpPool> networkIpPoolList = networkIpPoolMapper.selectByExample(example);

        // There are two distinct failures. This one fires when the pool has no links at all; the
        // one below fires when links exist but none belong to the account.
        if (CollectionUtils.isEmpty(networkIpPoolList)) {
            throw new RuntimeException("无法获取IP池关联的网络，IP池ID：" + ipPoolId);
        }

        List<String> cloudNetworkIds = networkIpPoolList.stream()
                                                        .map(NetworkIpPool::getCloudNetworkId)
                                                        .collect(Collectors.toList());

        CloudNetworkExample cloudNetworkExample = new CloudNetworkExample();
        cloudNetworkExample.createCriteria().andIdIn(cloudNetworkIds).andCloudCredentialIdEqualTo(accountId);
        List<CloudNetwork> cloudNetworks = cloudNetworkMapper.selectByExample(cloudNetworkExample);

        // If the pool is linked to several networks on the same account, the first row returned
        // wins.
        if (cloudNetworks.size() > 0) {
            return cloudNetworks.get(0).getNetworkId();
        } else {
            throw new RuntimeException(String.format("IP池未关联网络，IP池ID：%s，云账号ID：%s", ipPoolId, accountId));
        }
    }
}
