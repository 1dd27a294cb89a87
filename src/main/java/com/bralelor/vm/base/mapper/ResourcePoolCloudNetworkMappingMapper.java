/*
 * Declares MyBatis operations for ResourcePoolCloudNetworkMapping records keyed by an Integer id,
 * with count, delete, insert, select and update either by key or by a
 * ResourcePoolCloudNetworkMappingExample.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMapping;
import com.bralelor.vm.base.domain.ResourcePoolCloudNetworkMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResourcePoolCloudNetworkMappingMapper {
    long countByExample(ResourcePoolCloudNetworkMappingExample example);

    int deleteByExample(ResourcePoolCloudNetworkMappingExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(ResourcePoolCloudNetworkMapping record);

    int insertSelective(ResourcePoolCloudNetworkMapping record);

    List<ResourcePoolCloudNetworkMapping> selectByExample(ResourcePoolCloudNetworkMappingExample example);

    ResourcePoolCloudNetworkMapping selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") ResourcePoolCloudNetworkMapping record, @Param("example") ResourcePoolCloudNetworkMappingExample example);

    int updateByExample(@Param("record") ResourcePoolCloudNetworkMapping record, @Param("example") ResourcePoolCloudNetworkMappingExample example);

    int updateByPrimaryKeySelective(ResourcePoolCloudNetworkMapping record);

    int updateByPrimaryKey(ResourcePoolCloudNetworkMapping record);
}
