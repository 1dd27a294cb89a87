/*
 * Declares MyBatis access to OrchestrateWorkJob records, addressed by String id or by
 * OrchestrateWorkJobExample criteria. As in OrchestrateTaskLogMapper, selects and updates come in
 * WithBLOBs and plain pairs over one record type, each bound to its own statement. Writes report
 * affected-row counts.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkJobExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestrateWorkJobMapper {
    long countByExample(OrchestrateWorkJobExample example);

    int deleteByExample(OrchestrateWorkJobExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestrateWorkJob record);

    int insertSelective(OrchestrateWorkJob record);

    /**
     * Uses the same argument and return type as selectByExample; only the method name tells
     * MyBatis which statement to run.
     */
    List<OrchestrateWorkJob> selectByExampleWithBLOBs(OrchestrateWorkJobExample example);

    List<OrchestrateWorkJob> selectByExample(OrchestrateWorkJobExample example);

    OrchestrateWorkJob selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestrateWorkJob record, @Param("example") OrchestrateWorkJobExample example);

    int updateByExampleWithBLOBs(@Param("record") OrchestrateWorkJob record, @Param("example") OrchestrateWorkJobExample example);

    int updateByExample(@Param("record") OrchestrateWorkJob record, @Param("example") OrchestrateWorkJobExample example);

    int updateByPrimaryKeySelective(OrchestrateWorkJob record);

    /**
     * Takes the same OrchestrateWorkJob as updateByPrimaryKey and returns the number of rows it
     * updated.
     */
    int updateByPrimaryKeyWithBLOBs(OrchestrateWorkJob record);

    int updateByPrimaryKey(OrchestrateWorkJob record);
}
