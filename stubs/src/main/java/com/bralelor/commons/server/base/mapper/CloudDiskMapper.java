package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudDisk;
import com.bralelor.commons.server.base.domain.CloudDiskExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_disk (only the
 * statements the module calls).
 */
public interface CloudDiskMapper {
    int deleteByExample(CloudDiskExample example);

    int insertSelective(CloudDisk record);

    List<CloudDisk> selectByExample(CloudDiskExample example);

    int updateByExampleSelective(@Param("record") CloudDisk record, @Param("example") CloudDiskExample example);
}
