/*
 * Maps CloudDatastoreClusterMapping records through MyBatis, with single-row operations keyed by a
 * String id and bulk operations driven by a CloudDatastoreClusterMappingExample. The int results
 * of insert, update and delete are affected-row counts.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CloudDatastoreClusterMapping;
import com.bralelor.vm.base.domain.CloudDatastoreClusterMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CloudDatastoreClusterMappingMapper {
    long countByExample(CloudDatastoreClusterMappingExample example);

    int deleteByExample(CloudDatastoreClusterMappingExample example);

    int deleteByPrimaryKey(String id);

    int insert(CloudDatastoreClusterMapping record);

    int insertSelective(CloudDatastoreClusterMapping record);

    /**
     * MyBatis returns an empty list, not null, when no record meets the example's criteria.
     */
    List<CloudDatastoreClusterMapping> selectByExample(CloudDatastoreClusterMappingExample example);

    CloudDatastoreClusterMapping selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudDatastoreClusterMapping record, @Param("example") CloudDatastoreClusterMappingExample example);

    int updateByExample(@Param("record") CloudDatastoreClusterMapping record, @Param("example") CloudDatastoreClusterMappingExample example);

    int updateByPrimaryKeySelective(CloudDatastoreClusterMapping record);

    int updateByPrimaryKey(CloudDatastoreClusterMapping record);
}
