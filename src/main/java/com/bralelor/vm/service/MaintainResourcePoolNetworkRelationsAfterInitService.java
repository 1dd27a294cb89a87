/*
 * Runs once the Spring context has refreshed and migrates old resource pool network relations only
 * when the ResourcePoolCloudNetworkMapping table has no rows at all. Once any mapping exists,
 * later refresh events leave the data alone, so repeated refreshes do not run the migration twice.
 * Beans are fetched from the event's context instead of being injected, and the actual work is
 * delegated to ResourcePoolService.maintainOldResourcePoolNetworkRelation.
 */
package com.bralelor.vm.service;

import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMapping;
import com.bralelor.vm.base.mapper.ResourcePoolCloudNetworkMappingMapper;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 维护资源池网络关系
 */
@Configuration
public class MaintainResourcePoolNetworkRelationsAfterInitService {
    @EventListener
    public void maintainResourcePoolNetworkRelations(ContextRefreshedEvent event){
        ApplicationContext applicationContext = event.getApplicationContext();
        ResourcePoolCloudNetworkMappingMapper resourcePoolCloudNetworkMappingMapper = applicationContext.getBean(ResourcePoolCloudNetworkMappingMapper.class);
        ResourcePoolService resourcePoolService = applicationContext.getBean(ResourcePoolService.class);
        //当resourcePoolCloudNetworkMappingMapper为空，则进行资源池网络关系维护
        List<ResourcePoolCloudNetworkMapping> resourcePoolCloudNetworkMappings = resourcePoolCloudNetworkMappingMapper.selectByExample(null);
        // A null or empty result both count as "no mappings yet", which triggers the migration.
        if (CollectionUtils.isEmpty(resourcePoolCloudNetworkMappings)){
            resourcePoolService.maintainOldResourcePoolNetworkRelation();
        }
    }
}
