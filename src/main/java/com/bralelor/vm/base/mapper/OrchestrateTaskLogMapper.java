/*
 * Provides MyBatis operations on OrchestrateTaskLog records, by String id or by
 * OrchestrateTaskLogExample criteria. Selects and updates come in WithBLOBs and plain pairs that
 * share one record type but bind to separate statements. The write methods return how many rows
 * they changed.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateTaskLogExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestrateTaskLogMapper {
    long countByExample(OrchestrateTaskLogExample example);

    int deleteByExample(OrchestrateTaskLogExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestrateTaskLog record);

    int insertSelective(OrchestrateTaskLog record);

    /**
     * Shares its argument and return type with selectByExample below, so the method name alone
     * decides which statement runs.
     */
    List<OrchestrateTaskLog> selectByExampleWithBLOBs(OrchestrateTaskLogExample example);

    List<OrchestrateTaskLog> selectByExample(OrchestrateTaskLogExample example);

    OrchestrateTaskLog selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestrateTaskLog record, @Param("example") OrchestrateTaskLogExample example);

    int updateByExampleWithBLOBs(@Param("record") OrchestrateTaskLog record, @Param("example") OrchestrateTaskLogExample example);

    int updateByExample(@Param("record") OrchestrateTaskLog record, @Param("example") OrchestrateTaskLogExample example);

    int updateByPrimaryKeySelective(OrchestrateTaskLog record);

    /**
     * Takes the same OrchestrateTaskLog as updateByPrimaryKey, and returns the affected-row count
     * like the other writes.
     */
    int updateByPrimaryKeyWithBLOBs(OrchestrateTaskLog record);

    int updateByPrimaryKey(OrchestrateTaskLog record);
}
