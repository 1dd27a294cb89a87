package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_server (only the
 * statements the module calls).
 */
public interface CloudServerMapper {
    long countByExample(CloudServerExample example);

    int deleteByExample(CloudServerExample example);

    int insertSelective(CloudServer record);

    List<CloudServer> selectByExample(CloudServerExample example);

    CloudServer selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudServer record, @Param("example") CloudServerExample example);

    int updateByPrimaryKey(CloudServer record);

    int updateByPrimaryKeySelective(CloudServer record);
}
