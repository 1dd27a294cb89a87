/*
 * Declares MyBatis operations for ServerTagTask records keyed by a String id, with bulk variants
 * that act on every row a ServerTagTaskExample matches.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ServerTagTask;
import com.bralelor.vm.base.domain.ServerTagTaskExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ServerTagTaskMapper {
    long countByExample(ServerTagTaskExample example);

    int deleteByExample(ServerTagTaskExample example);

    int deleteByPrimaryKey(String id);

    int insert(ServerTagTask record);

    int insertSelective(ServerTagTask record);

    List<ServerTagTask> selectByExample(ServerTagTaskExample example);

    /**
     * As a single-object MyBatis result, this yields null when no row has the id and throws if the
     * statement returns more than one row.
     */
    ServerTagTask selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ServerTagTask record, @Param("example") ServerTagTaskExample example);

    int updateByExample(@Param("record") ServerTagTask record, @Param("example") ServerTagTaskExample example);

    int updateByPrimaryKeySelective(ServerTagTask record);

    int updateByPrimaryKey(ServerTagTask record);
}
