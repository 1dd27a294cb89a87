/*
 * Maps OrchestrateWorkflow records, keyed by a String id, to MyBatis statements. Several reads and
 * writes come in a plain form and a WithBLOBs form, and both forms take and return the same
 * OrchestrateWorkflow type, so the caller picks one by method name.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestrateWorkflow;
import com.bralelor.vm.base.domain.OrchestrateWorkflowExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestrateWorkflowMapper {
    long countByExample(OrchestrateWorkflowExample example);

    int deleteByExample(OrchestrateWorkflowExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestrateWorkflow record);

    int insertSelective(OrchestrateWorkflow record);

    List<OrchestrateWorkflow> selectByExampleWithBLOBs(OrchestrateWorkflowExample example);

    List<OrchestrateWorkflow> selectByExample(OrchestrateWorkflowExample example);

    /**
     * Returns the single matching record, or null when no row has the key; MyBatis throws if the
     * statement yields more than one row.
     */
    OrchestrateWorkflow selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestrateWorkflow record, @Param("example") OrchestrateWorkflowExample example);

    int updateByExampleWithBLOBs(@Param("record") OrchestrateWorkflow record, @Param("example") OrchestrateWorkflowExample example);

    int updateByExample(@Param("record") OrchestrateWorkflow record, @Param("example") OrchestrateWorkflowExample example);

    int updateByPrimaryKeySelective(OrchestrateWorkflow record);

    int updateByPrimaryKeyWithBLOBs(OrchestrateWorkflow record);

    int updateByPrimaryKey(OrchestrateWorkflow record);
}
