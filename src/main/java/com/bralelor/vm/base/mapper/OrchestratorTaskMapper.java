/*
 * Declares MyBatis operations over OrchestratorTask records with String ids, and pairs several
 * selects and updates with WithBLOBs variants that use the same OrchestratorTask type. Method
 * names must stay unique here, since MyBatis finds each statement by interface and method name and
 * does not allow overloads.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.OrchestratorTask;
import com.bralelor.vm.base.domain.OrchestratorTaskExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OrchestratorTaskMapper {
    /**
     * Returns a long, so a count beyond the int range still fits.
     */
    long countByExample(OrchestratorTaskExample example);

    int deleteByExample(OrchestratorTaskExample example);

    int deleteByPrimaryKey(String id);

    int insert(OrchestratorTask record);

    int insertSelective(OrchestratorTask record);

    List<OrchestratorTask> selectByExampleWithBLOBs(OrchestratorTaskExample example);

    List<OrchestratorTask> selectByExample(OrchestratorTaskExample example);

    OrchestratorTask selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") OrchestratorTask record, @Param("example") OrchestratorTaskExample example);

    int updateByExampleWithBLOBs(@Param("record") OrchestratorTask record, @Param("example") OrchestratorTaskExample example);

    int updateByExample(@Param("record") OrchestratorTask record, @Param("example") OrchestratorTaskExample example);

    int updateByPrimaryKeySelective(OrchestratorTask record);

    int updateByPrimaryKeyWithBLOBs(OrchestratorTask record);

    int updateByPrimaryKey(OrchestratorTask record);
}
