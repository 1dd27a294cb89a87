/*
 * Gives MyBatis access to CronJobRecord records by String id or by CronJobRecordExample criteria.
 * selectByExample returns an empty list when nothing matches, selectByPrimaryKey returns null, and
 * the write methods return affected-row counts.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.CronJobRecord;
import com.bralelor.vm.base.domain.CronJobRecordExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CronJobRecordMapper {
    long countByExample(CronJobRecordExample example);

    int deleteByExample(CronJobRecordExample example);

    int deleteByPrimaryKey(String id);

    int insert(CronJobRecord record);

    int insertSelective(CronJobRecord record);

    List<CronJobRecord> selectByExample(CronJobRecordExample example);

    CronJobRecord selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CronJobRecord record, @Param("example") CronJobRecordExample example);

    int updateByExample(@Param("record") CronJobRecord record, @Param("example") CronJobRecordExample example);

    int updateByPrimaryKeySelective(CronJobRecord record);

    int updateByPrimaryKey(CronJobRecord record);
}
