package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudCluster;
import com.bralelor.commons.server.base.domain.CloudClusterExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_cluster (only the
 * statements the module calls).
 */
public interface CloudClusterMapper {
    int deleteByExample(CloudClusterExample example);

    int insert(CloudCluster record);

    List<CloudCluster> selectByExample(CloudClusterExample example);

    int updateByPrimaryKeySelective(CloudCluster record);
}
