/*
 * Exposes MyBatis persistence for CloudHostNetworkMapping records, addressed by String id or by
 * CloudHostNetworkMappingExample criteria. The two-argument updates name their parameters record
 * and example for the mapped statement.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CloudHostNetworkMapping;
import com.bralelor.vm.base.domain.CloudHostNetworkMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CloudHostNetworkMappingMapper {
    long countByExample(CloudHostNetworkMappingExample example);

    /**
     * The result counts the rows removed, so 0 means no record met the criteria.
     */
    int deleteByExample(CloudHostNetworkMappingExample example);

    int deleteByPrimaryKey(String id);

    int insert(CloudHostNetworkMapping record);

    int insertSelective(CloudHostNetworkMapping record);

    List<CloudHostNetworkMapping> selectByExample(CloudHostNetworkMappingExample example);

    CloudHostNetworkMapping selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudHostNetworkMapping record, @Param("example") CloudHostNetworkMappingExample example);

    int updateByExample(@Param("record") CloudHostNetworkMapping record, @Param("example") CloudHostNetworkMappingExample example);

    int updateByPrimaryKeySelective(CloudHostNetworkMapping record);

    int updateByPrimaryKey(CloudHostNetworkMapping record);
}
