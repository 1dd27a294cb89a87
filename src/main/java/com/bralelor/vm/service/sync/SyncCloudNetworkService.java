/*
 * Reconciles the stored vSphere networks of one cloud account with what the provider plugin
 * reports now, and removes an account's network data on request. syncCloudNetwork first loads
 * three stored tables (networks, cluster-network links and host-network links) into maps. Each map
 * goes from a key to a NetworkFlag holding the row's primary id and a hit count. It then asks the
 * plugin for the networks of every host in every cluster of the account; each reported entry
 * updates a matching row and bumps its count, or inserts a new row. Rows still at zero hits
 * afterwards were not reported and are deleted, together with their IP pool and resource pool
 * links. Each public method runs in a Spring transaction that rolls back on any exception.
 */
package com.bralelor.vm.service.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.pluginmanager.CloudProviderManager;
import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudCluster;
import com.bralelor.commons.server.base.domain.CloudClusterExample;
import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudHostExample;
import com.bralelor.commons.server.base.mapper.CloudClusterMapper;
import com.bralelor.commons.server.base.mapper.CloudHostMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.sdk.ICloudProvider;
import com.bralelor.vm.base.domain.CloudClusterNetworkMapping;
import com.bralelor.vm.base.domain.CloudClusterNetworkMappingExample;
import com.bralelor.vm.base.domain.CloudHostNetworkMapping;
import com.bralelor.vm.base.domain.CloudHostNetworkMappingExample;
import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.CloudNetworkExample;
import com.bralelor.vm.base.domain.NetworkIpPoolExample;
import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMappingExample;
import com.bralelor.vm.base.mapper.CloudClusterNetworkMappingMapper;
import com.bralelor.vm.base.mapper.CloudHostNetworkMappingMapper;
import com.bralelor.vm.base.mapper.CloudNetworkMapper;
import com.bralelor.vm.base.mapper.NetworkIpPoolMapper;
import com.bralelor.vm.base.mapper.ResourcePoolCloudNetworkMappingMapper;
import com.bralelor.vm.common.constants.PluginConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SyncCloudNetworkService {

    /**
     * Supplies the plugin object whose invokeCustomMethod fetches the live network list for one
     * host.
     */
    @Resource
    private CloudProviderManager cloudProviderManager;

    @Resource
    private CloudClusterMapper cloudClusterMapper;
    @Resource
    private CloudNetworkMapper cloudNetworkMapper;
    @Resource
    private CloudClusterNetworkMappingMapper cloudClusterNetworkMappingMapper;

    @Resource
    private ResourcePoolCloudNetworkMappingMapper resourcePoolCloudNetworkMappingMapper;
    @Resource
    private CloudHostMapper cloudHostMapper;

    @Resource
    private CloudHostNetworkMappingMapper cloudHostNetworkMappingMapper;

    /**
     * IP pool rows tied to networks; they are cleared whenever their network row is deleted here.
     */
    @Resource
    private NetworkIpPoolMapper networkIpPoolMapper;

    /**
     * 同步云账号下的网络
     * @param cloudAccount 云账号
     */
    public void syncCloudNetwork(CloudAccount cloudAccount) {
        // A plugin name other than the vSphere one, null included, makes the method return before
        // any query or write.
        String pluginName = cloudAccount.getPluginName();

        if (!PluginConstants.PLATFORM.VSPHERE.getName().equals(pluginName)) {
            return;
        }

        String accountId = cloudAccount.getId();

        // The snapshots must be taken before any write, so the maps hold only rows that existed
        // before this run. Rows inserted below are never added to them and so can never be flagged
        // for deletion.
        Map<String, NetworkFlag> dbNetworks = getCloudNetworks(accountId);
        Map<String, NetworkFlag> dbClusterNetworks = getClusterNetworks(accountId);
        Map<String, NetworkFlag> dbHostNetworks = getHostNetworks(accountId);

        ICloudProvider cloudProvider = (ICloudProvider) cloudProviderManager.getCloudProvider(pluginName);

        //获取云账号下的集群
        CloudClusterExample cloudClusterExample = new CloudClusterExample();
        cloudClusterExample.createCriteria().andAccountIdEqualTo(accountId);

        List<CloudCluster> cloudClusters = cloudClusterMapper.selectByExample(cloudClusterExample);

        LogUtil.info("开始同步网络，账号：{}", cloudAccount.getName());
        // One timestamp for the whole run is written to every row this run touches.
        long syncTime = System.currentTimeMillis();
        try {
            // Provider network ids already written in this run, across all clusters, so a network
            // seen on many hosts is upserted once.
            Set<String> networks = new HashSet<>();
            for (CloudCluster cloudCluster : cloudClusters) {
                // Reset for each cluster; holds clusterId-networkId keys already written for this
                // cluster.
                Set<String> clusterNetworks = new HashSet<>();

                // The cluster row keeps its datacenter in region and its cluster name in zone, and
                // hosts are matched on the same two columns.
                String datacenter = cloudCluster.getRegion();
                String cluster = cloudCluster.getZone();

                //获取集群的主机
                CloudHostExample cloudHostExample = new CloudHostExample();
                cloudHostExample.createCriteria().andAccountIdEqualTo(accountId)
                        .andRegionEqualTo(datacenter)
                        .andZoneEqualTo(cluster);

                List<CloudHost> cloudHosts = cloudHostMapper.selectByExample(cloudHostExample);

                for (CloudHost cloudHost : cloudHosts) {
                    // A fresh parameter per host, so the plugin is called once per host with a
                    // one-element hosts list and location host.
                    JSONObject param = new JSONObject();
                    param.put("credential", cloudAccount.getCredential());
                    param.put("regionId", datacenter);
                    param.put("cluster", cluster);

                    List<String> hosts = new ArrayList<>();
                    hosts.add(cloudHost.getHostName());

                    param.put("location", "host");
                    param.put("hosts", hosts);

                    //获取主机的网络
                    Object getNetworks = cloudProvider.invokeCustomMethod("getNetworks", new Object[]{param.toJSONString()});

                    // Serializing and parsing again turns whatever the plugin returns into a
                    // JSONArray of objects read for name and id.
                    JSONArray networkArray = JSONArray.parseArray(JSON.toJSONString(getNetworks));
                    for(int i = 0;i < networkArray.size() ;i++){
                        CloudNetwork cloudNetwork = new CloudNetwork();
                        cloudNetwork.setCloudCredentialId(cloudAccount.getId());

                        JSONObject networkJson = networkArray.getJSONObject(i);
                        String networkName = networkJson.getString("name");

                        cloudNetwork.setNetworkName(networkName);
                        String networkId = networkJson.getString("id");
                        cloudNetwork.setNetworkId(networkId);

                        cloudNetwork.setLastSyncTimestamp(syncTime);
                        cloudNetwork.setCloudProviderName(cloudAccount.getPluginName());

                        // Entries with no name, or whose id is the literal only-a-flag, are
                        // skipped before any write, so they neither create rows nor keep existing
                        // rows alive.
                        if( networkName == null || "only-a-flag".equals(networkId)){
                            continue;
                        }
                        // For example, if hosts h1 and h2 in different clusters both report n1,
                        // h1's pass upserts n1 and h2's pass skips straight to the link steps.
                        if (!networks.contains(networkId)){
                            networks.add(networkId);
                            insertNetwork(cloudNetwork,dbNetworks);
                        }

                        CloudClusterNetworkMapping cloudClusterNetworkMapping = new CloudClusterNetworkMapping();
                        cloudClusterNetworkMapping.setCloudCredentialId(accountId);
                        cloudClusterNetworkMapping.setClusterId(cloudCluster.getId());
                        cloudClusterNetworkMapping.setClusterName(cluster);
                        cloudClusterNetworkMapping.setDatacenter(cloudCluster.getRegion());
                        cloudClusterNetworkMapping.setNetworkId(cloudNetwork.getNetworkId());
                        cloudClusterNetworkMapping.setNetworkName(networkName);
                        cloudClusterNetworkMapping.setNetworkOtherName(cloudNetwork.getOtherName());
                        cloudClusterNetworkMapping.setSyncTime(syncTime);

                        // The key clusterId-networkId matches the key format of the map built in
                        // getClusterNetworks.
                        if (!clusterNetworks.contains(cloudClusterNetworkMapping.getClusterId() + "-" + cloudClusterNetworkMapping.getNetworkId())){
                            clusterNetworks.add(cloudClusterNetworkMapping.getClusterId() + "-" + cloudClusterNetworkMapping.getNetworkId());
                            inserClusterNetwork(cloudClusterNetworkMapping,dbClusterNetworks);
                        }

                        String hostId = cloudHost.getHostId();

                        // Host links have no in-run set; each reported host-network pair goes
                        // straight to the upsert.
                        CloudHostNetworkMapping cloudHostNetworkMapping = new CloudHostNetworkMapping();
                        cloudHostNetworkMapping.setAccountId(accountId);
                        cloudHostNetworkMapping.setCluster(cluster);
                        cloudHostNetworkMapping.setDatacenter(datacenter);
                        cloudHostNetworkMapping.setHostId(hostId);
                        cloudHostNetworkMapping.setHostName(cloudHost.getHostName());
                        cloudHostNetworkMapping.setNetworkId(networkId);
                        cloudHostNetworkMapping.setNetworkName(networkName);
                        cloudHostNetworkMapping.setSyncTime(syncTime);
                        inserHostNetwork(cloudHostNetworkMapping,dbHostNetworks);
                    }
                }
            }

            //删除过期数据
            if (dbNetworks != null){
                // A null map means the table had no rows for this account, so there is nothing to
                // sweep. Rows with zero hits were not reported by any host, and their primary ids
                // drive the deletes below.
                Collection<NetworkFlag> values = dbNetworks.values();
                List<String> collect = values.stream().filter(flag -> flag.isZore()).map(NetworkFlag::getId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    CloudNetworkExample cloudNetworkExample = new CloudNetworkExample();
                    cloudNetworkExample.createCriteria().andIdIn(collect);
                    cloudNetworkMapper.deleteByExample(cloudNetworkExample);
                    //删除网络与IP地址池的数据
                    deleteNetworkIpPoolRelation(collect);
                    // Resource pool links are deleted by the same primary ids, after the network
                    // rows and their IP pool rows.
                    ResourcePoolCloudNetworkMappingExample resourcePoolCloudNetworkMappingExample = new ResourcePoolCloudNetworkMappingExample();
                    resourcePoolCloudNetworkMappingExample.createCriteria().andNetworkIdIn(collect);
                    resourcePoolCloudNetworkMappingMapper.deleteByExample(resourcePoolCloudNetworkMappingExample);
                }
            }

            if (dbClusterNetworks != null){
                Collection<NetworkFlag> values = dbClusterNetworks.values();
                // Same sweep for cluster links; a cluster-network pair no longer reported by any
                // host of that cluster is deleted.
                List<String> collect = values.stream().filter(flag -> flag.isZore()).map(NetworkFlag::getId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    CloudClusterNetworkMappingExample cloudClusterNetworkMappingExample = new CloudClusterNetworkMappingExample();
                    cloudClusterNetworkMappingExample.createCriteria().andIdIn(collect);
                    cloudClusterNetworkMappingMapper.deleteByExample(cloudClusterNetworkMappingExample);
                }
            }

            if (dbHostNetworks != null){
                Collection<NetworkFlag> values = dbHostNetworks.values();
                // Same sweep for host links, matched on hostId-networkId.
                List<String> collect = values.stream().filter(flag -> flag.isZore()).map(NetworkFlag::getId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    CloudHostNetworkMappingExample cloudHostNetworkMappingExample = new CloudHostNetworkMappingExample();
                    cloudHostNetworkMappingExample.createCriteria().andIdIn(collect);
                    cloudHostNetworkMappingMapper.deleteByExample(cloudHostNetworkMappingExample);
                }
            }
            
            LogUtil.info("同步网络，账号：{}", cloudAccount.getName());
        }catch (Exception e) {
            // Logs the full stack trace, then hands the exception to F2CException.throwException;
            // if an exception leaves the method, the class-level rule rolls back writes made
            // earlier in this run.
            LogUtil.error("同步网络失败，账号：{}, 错误：{}", cloudAccount.getName(), ExceptionUtils.getStackTrace(e));
            F2CException.throwException(e);
        }
    }

    /**
     * Upserts a network keyed by its provider id. A row in the snapshot keeps its primary id, is
     * written through updateByPrimaryKeySelective and gets one hit so the sweep keeps it.
     * Otherwise a new row with a random UUID is inserted. With a null map every call inserts.
     */
    private void insertNetwork(CloudNetwork network, Map<String, NetworkFlag> networkMap) {
        if (networkMap != null && networkMap.containsKey(network.getNetworkId())) {
            NetworkFlag networkFlag = networkMap.get(network.getNetworkId());
            String id = networkFlag.getId();
            network.setId(id);

            cloudNetworkMapper.updateByPrimaryKeySelective(network);
            networkFlag.addOne();
            return;
        }
        network.setId(UUID.randomUUID().toString());
        cloudNetworkMapper.insert(network);
    }

    /**
     * Same upsert for a cluster link, looked up by clusterId-networkId; a hit protects the stored
     * link from the sweep.
     */
    private void inserClusterNetwork(CloudClusterNetworkMapping clusterNetwork,Map<String, NetworkFlag> clusterNetworkMap){
        if (clusterNetworkMap != null && clusterNetworkMap.containsKey(clusterNetwork.getClusterId() + "-" + clusterNetwork.getNetworkId())) {
            NetworkFlag networkFlag = clusterNetworkMap.get(clusterNetwork.getClusterId() + "-" + clusterNetwork.getNetworkId());
            String id = networkFlag.getId();
            clusterNetwork.setId(id);

            cloudClusterNetworkMappingMapper.updateByPrimaryKeySelective(clusterNetwork);
            networkFlag.addOne();
            return;
        }
        clusterNetwork.setId(UUID.randomUUID().toString());
        cloudClusterNetworkMappingMapper.insert(clusterNetwork);
    }

    /**
     * Same upsert for a host link, looked up by hostId-networkId. Since the caller has no dedup
     * set here, a pair reported twice for one host bumps the same flag twice.
     */
    private void inserHostNetwork(CloudHostNetworkMapping hostNetwork,Map<String, NetworkFlag> hostNetworkMap){
        if (hostNetworkMap != null && hostNetworkMap.containsKey(hostNetwork.getHostId() + "-" + hostNetwork.getNetworkId())) {
            NetworkFlag networkFlag = hostNetworkMap.get(hostNetwork.getHostId() + "-" + hostNetwork.getNetworkId());
            String id = networkFlag.getId();
            hostNetwork.setId(id);

            cloudHostNetworkMappingMapper.updateByPrimaryKeySelective(hostNetwork);
            networkFlag.addOne();
            return;
        }
        hostNetwork.setId(UUID.randomUUID().toString());
        cloudHostNetworkMappingMapper.insert(hostNetwork);
    }

    /**
     * Pairs a stored row's primary id with how many times this run matched it; a count still zero
     * after the loops marks the row as stale.
     */
    private class NetworkFlag{
        private String id;
        /**
         * Starts at zero for every snapshot row, so an unmatched row is stale by default.
         */
        private Integer num = 0;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private void addOne(){
            num++;
        }

        /**
         * True only when no upsert in this run matched the row.
         */
        private boolean isZore(){
            return num == 0;
        }
    }

    /**
     * 删除云账号的网络数据
     * @param idList 云账号id列表
     */
    public void deleteReourceByAccounts(List<String> idList) {
        // Networks are loaded first because IP pool and resource pool links are keyed by network
        // primary ids, which can't be found once the network rows are gone.
        CloudNetworkExample cloudNetworkExample = new CloudNetworkExample();
        cloudNetworkExample.createCriteria().andCloudCredentialIdIn(idList);
        List<CloudNetwork> cloudNetworks = cloudNetworkMapper.selectByExample(cloudNetworkExample);
        List<String> networks = cloudNetworks.stream().map(CloudNetwork::getId).collect(Collectors.toList());
        //删除网络与IP地址池的数据
        deleteNetworkIpPoolRelation(networks);
        // Deletes every network row of the given accounts with the same criteria used for the
        // lookup above.
        cloudNetworkMapper.deleteByExample(cloudNetworkExample);

        // Skipped when the accounts had no network rows.
        if(CollectionUtils.isNotEmpty(networks)) {
            ResourcePoolCloudNetworkMappingExample resourcePoolCloudNetworkMappingExample = new ResourcePoolCloudNetworkMappingExample();
            resourcePoolCloudNetworkMappingExample.createCriteria().andNetworkIdIn(networks);

            resourcePoolCloudNetworkMappingMapper.deleteByExample(resourcePoolCloudNetworkMappingExample);
        }

        // Host and cluster links are matched by account id directly, so they are removed even when
        // the accounts had no network rows.
        CloudHostNetworkMappingExample cloudHostNetworkMappingExample = new CloudHostNetworkMappingExample();
        cloudHostNetworkMappingExample.createCriteria().andAccountIdIn(idList);
        cloudHostNetworkMappingMapper.deleteByExample(cloudHostNetworkMappingExample);

        CloudClusterNetworkMappingExample cloudClusterNetworkMappingExample = new CloudClusterNetworkMappingExample();
        cloudClusterNetworkMappingExample.createCriteria().andCloudCredentialIdIn(idList);
        cloudClusterNetworkMappingMapper.deleteByExample(cloudClusterNetworkMappingExample);
    }

    /**
     * 删除网络与IP地址池的数据
     * @param networks 网络id列表
     */
    public void deleteNetworkIpPoolRelation(List<String> networks) {
        // A null or empty list does nothing, since CollectionUtils.isNotEmpty is null-safe;
        // otherwise IP pool rows whose network id is in the list are deleted.
        if (CollectionUtils.isNotEmpty(networks)) {
            NetworkIpPoolExample example = new NetworkIpPoolExample();
            example.createCriteria().andCloudNetworkIdIn(networks);
            networkIpPoolMapper.deleteByExample(example);
        }
    }

    /**
     * 获取数据库中的网络
     * @param accountId 云账号id
     * @return 网络信息
     */
    private Map<String, NetworkFlag> getCloudNetworks(String accountId) {
        // Returns null instead of an empty map when the account has no stored networks, and the
        // caller checks for null. Keys are provider network ids; if two rows share one, only the
        // later row stays in the map.
        CloudNetworkExample cloudNetworkExample = new CloudNetworkExample();
        cloudNetworkExample.createCriteria().andCloudCredentialIdEqualTo(accountId);
        List<CloudNetwork> cloudNetworks = cloudNetworkMapper.selectByExample(cloudNetworkExample);
        if (CollectionUtils.isEmpty(cloudNetworks)) {
            return null;
        }

        Map<String, NetworkFlag> networks = new HashMap<>();
        for (CloudNetwork cloudNetwork : cloudNetworks) {
            NetworkFlag networkFlag = new NetworkFlag();
            networkFlag.setId(cloudNetwork.getId());

            networks.put(cloudNetwork.getNetworkId(),networkFlag);
        }
        return networks;
    }

    private Map<String, NetworkFlag> getClusterNetworks(String accountId){
        // Keys are clusterId-networkId, so a link is matched only when both the cluster primary id
        // and the provider network id agree; returns null when the account has no links.
        CloudClusterNetworkMappingExample cloudClusterNetworkMappingExample = new CloudClusterNetworkMappingExample();
        cloudClusterNetworkMappingExample.createCriteria().andCloudCredentialIdEqualTo(accountId);
        List<CloudClusterNetworkMapping> cloudClusterNetworkMappings = cloudClusterNetworkMappingMapper.selectByExample(cloudClusterNetworkMappingExample);
        if (CollectionUtils.isEmpty(cloudClusterNetworkMappings)) {
            return null;
        }

        Map<String, NetworkFlag> clusterNetworks = new HashMap<>();
        for (CloudClusterNetworkMapping cloudClusterNetworkMapping : cloudClusterNetworkMappings) {
            NetworkFlag networkFlag = new NetworkFlag();
            networkFlag.setId(cloudClusterNetworkMapping.getId());

            clusterNetworks.put(cloudClusterNetworkMapping.getClusterId() + "-" + cloudClusterNetworkMapping.getNetworkId(),networkFlag);
        }
        return clusterNetworks;
    }

    private Map<String, NetworkFlag> getHostNetworks(String accountId){
        // Keys are hostId-networkId, built the same way as in the sync loop; returns null when the
        // account has no host links.
        CloudHostNetworkMappingExample cloudHostNetworkMappingExample = new CloudHostNetworkMappingExample();
        cloudHostNetworkMappingExample.createCriteria().andAccountIdEqualTo(accountId);
        List<CloudHostNetworkMapping> cloudHostNetworkMappings = cloudHostNetworkMappingMapper.selectByExample(cloudHostNetworkMappingExample);
        if (CollectionUtils.isEmpty(cloudHostNetworkMappings)) {
            return null;
        }

        Map<String, NetworkFlag> hostNetworks = new HashMap<>();
        for (CloudHostNetworkMapping cloudHostNetworkMapping : cloudHostNetworkMappings) {
            NetworkFlag networkFlag = new NetworkFlag();
            networkFlag.setId(cloudHostNetworkMapping.getId());

            hostNetworks.put(cloudHostNetworkMapping.getHostId() + "-" + cloudHostNetworkMapping.getNetworkId(),networkFlag);
        }
        return hostNetworks;
    }
}
