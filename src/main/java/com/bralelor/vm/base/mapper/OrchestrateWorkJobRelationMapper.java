/*
 * Gives MyBatis-backed access to OrchestrateWorkJobRelation records keyed by a String id. MyBatis
 * binds each method, by its interface and method name, to one SQL statement. Counts, deletes,
 * inserts, selects and updates work either on a single key or on whatever rows an
 * OrchestrateWorkJobRelationExample argument selects.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestrateWorkJobRelation;
import com.bralelor.vm.base.domain.OrchestrateWorkJobRelationExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestrateWorkJobRelationMapper {
    long countByExample(OrchestrateWorkJobRelationExample example);

    int deleteByExample(OrchestrateWorkJobRelationExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestrateWorkJobRelation record);

    int insertSelective(OrchestrateWorkJobRelation record);

    List<OrchestrateWorkJobRelation> selectByExample(OrchestrateWorkJobRelationExample example);

    OrchestrateWorkJobRelation selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestrateWorkJobRelation record, @Param("example") OrchestrateWorkJobRelationExample example);

    int updateByExample(@Param("record") OrchestrateWorkJobRelation record, @Param("example") OrchestrateWorkJobRelationExample example);

    int updateByPrimaryKeySelective(OrchestrateWorkJobRelation record);

    int updateByPrimaryKey(OrchestrateWorkJobRelation record);
}
