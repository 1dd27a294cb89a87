/*
 * Declares MyBatis access to AppCluster records, keyed by a String id or filtered by
 * AppClusterExample criteria. MyBatis binds each method to the mapped statement of the same name.
 * Insert, update and delete calls return the number of rows affected, while countByExample returns
 * a long.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.AppCluster;
import com.bralelor.vm.base.domain.AppClusterExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppClusterMapper {
    long countByExample(AppClusterExample example);

    int deleteByExample(AppClusterExample example);

    int deleteByPrimaryKey(String id);

    int insert(AppCluster record);

    int insertSelective(AppCluster record);

    List<AppCluster> selectByExample(AppClusterExample example);

    AppCluster selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") AppCluster record, @Param("example") AppClusterExample example);

    int updateByExample(@Param("record") AppCluster record, @Param("example") AppClusterExample example);

    int updateByPrimaryKeySelective(AppCluster record);

    int updateByPrimaryKey(AppCluster record);
}
