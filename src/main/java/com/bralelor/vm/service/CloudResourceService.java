/*
 * Looks up cloud hosts and vSphere datastores for one account through MyBatis mappers and example
 * criteria, returning either one unique row or a full list.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudHostExample;
import com.bralelor.commons.server.base.mapper.CloudHostMapper;
import com.bralelor.vm.base.domain.VsphereDatastore;
import com.bralelor.vm.base.domain.VsphereDatastoreExample;
import com.bralelor.vm.base.mapper.VsphereDatastoreMapper;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class CloudResourceService {
    @Resource
    private CloudHostMapper cloudHostMapper;
    @Resource
    private VsphereDatastoreMapper vsphereDatastoreMapper;


    /**
     * Matches hostName against the host ID column, not a name column, and returns the row only
     * when exactly one matches, so both no match and several matches give null.
     */
    public CloudHost getHostByName(String accountId, String hostName) {
        CloudHostExample example = new CloudHostExample();
        example.createCriteria().andAccountIdEqualTo(accountId).andHostIdEqualTo(hostName);
        List<CloudHost> hosts = cloudHostMapper.selectByExample(example);
        if (hosts.size() == 1) {
            return hosts.get(0);
        }
        return null;
    }

    public List<CloudHost> getHostByCluster(String accountId, String region, String cluster) {
        CloudHostExample example = new CloudHostExample();
        // The cluster argument is compared with the zone column and region with the region column;
        // an empty list means no host matched.
        example.createCriteria().andAccountIdEqualTo(accountId).andRegionEqualTo(region).andZoneEqualTo(cluster);
        return cloudHostMapper.selectByExample(example);
    }

    public VsphereDatastore getVsphereDatastoreByName(String accountId, String datacenter, String datastoreName) {
        VsphereDatastoreExample example = new VsphereDatastoreExample();
        example.createCriteria().andAccountIdEqualTo(accountId)
                .andRegionEqualTo(datacenter)
                .andDatastoreNameEqualTo(datastoreName);
        List<VsphereDatastore> datastores = vsphereDatastoreMapper.selectByExample(example);
        if (datastores.size() == 1) {
            return datastores.get(0);
        }
        return null;
    }
}
