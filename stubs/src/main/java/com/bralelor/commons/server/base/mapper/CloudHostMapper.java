package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudHost;
import com.bralelor.commons.server.base.domain.CloudHostExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_host (only the
 * statements the module calls).
 */
public interface CloudHostMapper {
    int deleteByExample(CloudHostExample example);

    int insertSelective(CloudHost record);

    List<CloudHost> selectByExample(CloudHostExample example);

    int updateByExampleSelective(@Param("record") CloudHost record, @Param("example") CloudHostExample example);

    int updateByPrimaryKeySelective(CloudHost record);
}
