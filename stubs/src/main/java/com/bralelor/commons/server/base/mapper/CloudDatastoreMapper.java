package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudDatastore;
import com.bralelor.commons.server.base.domain.CloudDatastoreExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_datastore (only the
 * statements the module calls).
 */
public interface CloudDatastoreMapper {
    int deleteByExample(CloudDatastoreExample example);

    int insertSelective(CloudDatastore record);

    List<CloudDatastore> selectByExample(CloudDatastoreExample example);

    int updateByPrimaryKeySelective(CloudDatastore record);
}
