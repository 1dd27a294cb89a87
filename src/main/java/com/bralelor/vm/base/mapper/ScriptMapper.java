/*
 * Declares MyBatis operations that count, insert, read, update and delete Script records, reaching
 * rows either by String primary key or through a ScriptExample criteria object.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.Script;
import com.bralelor.vm.base.domain.ScriptExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ScriptMapper {
    long countByExample(ScriptExample example);

    int deleteByExample(ScriptExample example);

    int deleteByPrimaryKey(String id);

    int insert(Script record);

    int insertSelective(Script record);

    /**
     * The WithBLOBs select and update methods form a separate set beside selectByExample and
     * updateByExample, so each call picks which bound statement runs; a List result comes back
     * empty, not null, when nothing matches.
     */
    List<Script> selectByExampleWithBLOBs(ScriptExample example);

    List<Script> selectByExample(ScriptExample example);

    Script selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") Script record, @Param("example") ScriptExample example);

    int updateByExampleWithBLOBs(@Param("record") Script record, @Param("example") ScriptExample example);

    int updateByExample(@Param("record") Script record, @Param("example") ScriptExample example);

    int updateByPrimaryKeySelective(Script record);

    int updateByPrimaryKeyWithBLOBs(Script record);

    int updateByPrimaryKey(Script record);
}
