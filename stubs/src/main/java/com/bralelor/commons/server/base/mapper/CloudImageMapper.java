package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudImage;
import com.bralelor.commons.server.base.domain.CloudImageExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_image (only the
 * statements the module calls).
 */
public interface CloudImageMapper {
    int deleteByExample(CloudImageExample example);

    int insertSelective(CloudImage record);

    List<CloudImage> selectByExample(CloudImageExample example);

    CloudImage selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudImage record, @Param("example") CloudImageExample example);

    int updateByPrimaryKey(CloudImage record);

    int updateByPrimaryKeySelective(CloudImage record);
}
