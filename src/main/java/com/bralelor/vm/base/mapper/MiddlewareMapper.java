/*
 * Declares MyBatis operations on Middleware records by String id or by MiddlewareExample criteria.
 * Unlike KeypairMapper, every method here, including the WithBLOBs variants, uses the single
 * Middleware type. Each method binds to the statement of the same name.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.MiddlewareExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MiddlewareMapper {
    long countByExample(MiddlewareExample example);

    int deleteByExample(MiddlewareExample example);

    int deleteByPrimaryKey(String id);

    int insert(Middleware record);

    int insertSelective(Middleware record);

    /**
     * Has the same criteria parameter as selectByExample but binds to its own statement, so
     * callers choose between the two by name.
     */
    List<Middleware> selectByExampleWithBLOBs(MiddlewareExample example);

    List<Middleware> selectByExample(MiddlewareExample example);

    Middleware selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") Middleware record, @Param("example") MiddlewareExample example);

    int updateByExampleWithBLOBs(@Param("record") Middleware record, @Param("example") MiddlewareExample example);

    int updateByExample(@Param("record") Middleware record, @Param("example") MiddlewareExample example);

    int updateByPrimaryKeySelective(Middleware record);

    int updateByPrimaryKeyWithBLOBs(Middleware record);

    int updateByPrimaryKey(Middleware record);
}
