/*
 * Provides MyBatis create, read, update, delete and count operations on CloudClusterNetworkMapping
 * records, each addressed by a String id or by a CloudClusterNetworkMappingExample. Each method
 * binds to the statement with its own name, so renaming one breaks that binding.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CloudClusterNetworkMapping;
import com.bralelor.vm.base.domain.CloudClusterNetworkMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CloudClusterNetworkMappingMapper {
    long countByExample(CloudClusterNetworkMappingExample example);

    int deleteByExample(CloudClusterNetworkMappingExample example);

    int deleteByPrimaryKey(String id);

    int insert(CloudClusterNetworkMapping record);

    int insertSelective(CloudClusterNetworkMapping record);

    List<CloudClusterNetworkMapping> selectByExample(CloudClusterNetworkMappingExample example);

    CloudClusterNetworkMapping selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudClusterNetworkMapping record, @Param("example") CloudClusterNetworkMappingExample example);

    int updateByExample(@Param("record") CloudClusterNetworkMapping record, @Param("example") CloudClusterNetworkMappingExample example);

    int updateByPrimaryKeySelective(CloudClusterNetworkMapping record);

    int updateByPrimaryKey(CloudClusterNetworkMapping record);
}
