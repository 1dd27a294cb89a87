/*
 * Declares MyBatis operations on CloudNetwork records, which is the type ExtNetworkIpPool extends
 * and copies from in fromCloudNetwork. Rows are reached by String id or by CloudNetworkExample
 * criteria, and every write returns its affected-row count.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CloudNetwork;
import com.bralelor.vm.base.domain.CloudNetworkExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CloudNetworkMapper {
    long countByExample(CloudNetworkExample example);

    int deleteByExample(CloudNetworkExample example);

    int deleteByPrimaryKey(String id);

    int insert(CloudNetwork record);

    int insertSelective(CloudNetwork record);

    List<CloudNetwork> selectByExample(CloudNetworkExample example);

    CloudNetwork selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudNetwork record, @Param("example") CloudNetworkExample example);

    int updateByExample(@Param("record") CloudNetwork record, @Param("example") CloudNetworkExample example);

    int updateByPrimaryKeySelective(CloudNetwork record);

    int updateByPrimaryKey(CloudNetwork record);
}
