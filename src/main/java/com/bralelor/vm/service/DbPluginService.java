/*
 * Answers vSphere resource queries. Host, datastore and network lookups arrive as JSON strings,
 * are parsed into request objects and run against an extension mapper, and any other method name
 * goes to the Redis cache service. A placeholder host named "only-a-flag" links the calls:
 * getHosts returns it when DRS placement is requested, and the datastore and network lookups treat
 * it as no host filter. Host results can be narrowed to hosts attached to every requested network,
 * using the host-network mapping table.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.vm.base.domain.CloudHostNetworkMapping;
import com.bralelor.vm.base.domain.CloudHostNetworkMappingExample;
import com.bralelor.vm.base.mapper.CloudHostNetworkMappingMapper;
import com.bralelor.vm.base.mapper.ext.ExtVsphereMapper;
import com.bralelor.vm.dto.vsphere.datastore.GetDatastoresRequest;
import com.bralelor.vm.dto.vsphere.datastore.VsphereDatastore;
import com.bralelor.vm.dto.vsphere.host.GetHostsRequest;
import com.bralelor.vm.dto.vsphere.host.VsphereHost;
import com.bralelor.vm.dto.vsphere.network.GetNetworksRequest;
import com.bralelor.vm.dto.vsphere.network.VsphereNetworkDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DbPluginService {
    @Resource
    private CloudHostNetworkMappingMapper cloudHostNetworkMappingMapper;
    @Resource
    private ExtVsphereMapper extVsphereMapper;
    @Resource
    private VsphereRedisCacheService vsphereRedisCacheService;

    /**
     * Takes the request as JSON plus the account ID and returns the matching hosts, each with its
     * description updated.
     */
    private List<VsphereHost> getHosts(String getHostsRequest, String accountId) {
        GetHostsRequest req = JSONObject.parseObject(getHostsRequest, GetHostsRequest.class);

        List<VsphereHost> hosts = new ArrayList<>();
        String drsType = req.getDrsType();
        if (StringUtils.isNotBlank(drsType)) {
            // With drs-flag and a non-blank DRS value the database is not queried; one placeholder
            // host is returned instead, with a description for automatic DRS cluster placement.
            if ("drs-flag".equals(drsType) && StringUtils.isNotBlank(req.getVsphereDrs())) {
                VsphereHost vsphereHost = new VsphereHost("only-a-flag", null,"自动选择(vSphere DRS群集自动分配)");
                hosts.add(vsphereHost);
                return hosts;
            }
        }
        hosts = extVsphereMapper.getHosts(req, accountId);
        List<String> networks = req.getNetwork();
        if (CollectionUtils.isNotEmpty(networks)) {
            // Maps each host name to how many of the requested networks it is mapped to for this
            // account.
            Map<String, Integer> hostsNames = new HashMap<>();
            networks.forEach(network -> {
                CloudHostNetworkMappingExample cloudHostNetworkMappingExample = new CloudHostNetworkMappingExample();
                cloudHostNetworkMappingExample.createCriteria().andAccountIdEqualTo(accountId)
                        .andNetworkIdEqualTo(network);
                List<CloudHostNetworkMapping> networkHosts = cloudHostNetworkMappingMapper.selectByExample(cloudHostNetworkMappingExample);
                for (CloudHostNetworkMapping networkHost : networkHosts) {
                    String hostName1 = networkHost.getHostName();
                    if (hostsNames.containsKey(hostName1)) {
                        hostsNames.put(hostName1, hostsNames.get(hostName1) + 1);
                    } else {
                        hostsNames.put(hostName1, 1);
                    }
                }
            });
            // Keeps only hosts mapped to all requested networks. For networks [A, B], a host
            // mapped to A and B counts 2 and stays, and a host mapped only to A counts 1 and is
            // removed.
            for (int i = 0; i < hosts.size(); i++) {
                String hostName = hosts.get(i).getName();
                if (!hostsNames.containsKey(hostName) || hostsNames.get(hostName).intValue() != networks.size()) {
                    hosts.remove(i);
                    // Removing shifts later elements down by one, so the index steps back to check
                    // the element that moved into slot i.
                    i--;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(hosts)) {
            hosts.forEach(VsphereHost::updateDescription);
        }
        return hosts;
    }

    private List<VsphereDatastore> getDatastores(String getDatastoresReuqest, String accountId) {
        GetDatastoresRequest req = JSONObject.parseObject(getDatastoresReuqest, GetDatastoresRequest.class);
        List<String> hosts = req.getHosts();
        // A lone placeholder host from the DRS case is cleared, so the query is not limited to a
        // host that does not exist.
        if (hosts != null && hosts.size() == 1 && "only-a-flag".equals(hosts.get(0))) {
            req.setHosts(null);
        }
        String multipleHostAccess = req.getMultipleHostAccess();
        // Shared maps to true, local maps to false, and any other value leaves hostAccess null.
        Boolean hostAccess = null;
        if ("share_multipleHostAccess".equals(multipleHostAccess)) {
            hostAccess = true;
        } else if ("local_multipleHostAccess".equals(multipleHostAccess)) {
            hostAccess = false;
        }

        List<VsphereDatastore> datastores = extVsphereMapper.getDatastores(req, accountId, hostAccess);
        if (CollectionUtils.isNotEmpty(datastores)) {
            datastores.forEach(VsphereDatastore::updateDescription);
        }
        return datastores;
    }

    private List<VsphereNetworkDTO> getNetwoks(String getNetworkRequest, String accountId) {
        GetNetworksRequest req = JSONObject.parseObject(getNetworkRequest, GetNetworksRequest.class);
        List<String> hosts = req.getHosts();
        if (hosts != null && hosts.size() == 1 && "only-a-flag".equals(hosts.get(0))) {
            req.setHosts(null);
        }
        return extVsphereMapper.getNetworks(req, accountId);
    }

    /**
     * Lists the networks in the server's zone, used as the cluster, on the server's own host.
     */
    public List<VsphereNetworkDTO> getNetwoksOfVm(CloudServer cloudServer) {
        GetNetworksRequest req = new GetNetworksRequest();
        req.setCluster(cloudServer.getZone());
        req.setHosts(new ArrayList<String>() {{
            add(cloudServer.getHost());
        }});
        return extVsphereMapper.getNetworks(req, cloudServer.getAccountId());
    }

    public Object executePluginMethod(String accountId, String reflectionMethod, Object[] methodparams) throws Exception {
        // For the three local names, methodparams[0] must be the JSON request string; a non-String
        // value fails with ClassCastException.
        if ("getHosts".equals(reflectionMethod)) {
            String para = (String) methodparams[0];
            return getHosts(para, accountId);
        } else if ("getDatastores".equals(reflectionMethod)) {
            String para = (String) methodparams[0];
            return getDatastores(para, accountId);
        } else if ("getNetworks".equals(reflectionMethod)) {
            String para = (String) methodparams[0];
            return getNetwoks(para, accountId);
        } else {
            // Every other method name goes to the cache service with a null second argument and
            // the full parameter array.
            return vsphereRedisCacheService.cacheVsphere(accountId, null, reflectionMethod, methodparams);
        }
    }
}
