package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudAlarm;
import com.bralelor.commons.server.base.domain.CloudAlarmExample;
import org.apache.ibatis.annotations.Param;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_alarm (only the
 * statements the module calls).
 */
public interface CloudAlarmMapper {
    int deleteByExample(CloudAlarmExample example);

    int insert(CloudAlarm record);

    int updateByExampleSelective(@Param("record") CloudAlarm record, @Param("example") CloudAlarmExample example);

    int updateByPrimaryKey(CloudAlarm record);
}
