/*
 * Declares MyBatis operations for OrchestratorTaskRelation records identified by String ids. There
 * are no WithBLOBs variants, so every select and update uses the one OrchestratorTaskRelation
 * type.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestratorTaskRelation;
import com.bralelor.vm.base.domain.OrchestratorTaskRelationExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestratorTaskRelationMapper {
    long countByExample(OrchestratorTaskRelationExample example);

    /**
     * Returns the number of rows the statement deleted, as MyBatis reports it; zero means no row
     * matched the example.
     */
    int deleteByExample(OrchestratorTaskRelationExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestratorTaskRelation record);

    int insertSelective(OrchestratorTaskRelation record);

    List<OrchestratorTaskRelation> selectByExample(OrchestratorTaskRelationExample example);

    OrchestratorTaskRelation selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestratorTaskRelation record, @Param("example") OrchestratorTaskRelationExample example);

    int updateByExample(@Param("record") OrchestratorTaskRelation record, @Param("example") OrchestratorTaskRelationExample example);

    int updateByPrimaryKeySelective(OrchestratorTaskRelation record);

    int updateByPrimaryKey(OrchestratorTaskRelation record);
}
