/*
 * Declares MyBatis access to AppRole records by String primary key or by AppRoleExample criteria.
 * selectByPrimaryKey returns null when no row has the id, and the write methods report how many
 * rows they changed, so zero means nothing matched.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.AppRole;
import com.bralelor.vm.base.domain.AppRoleExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppRoleMapper {
    long countByExample(AppRoleExample example);

    int deleteByExample(AppRoleExample example);

    int deleteByPrimaryKey(String id);

    int insert(AppRole record);

    int insertSelective(AppRole record);

    List<AppRole> selectByExample(AppRoleExample example);

    AppRole selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") AppRole record, @Param("example") AppRoleExample example);

    int updateByExample(@Param("record") AppRole record, @Param("example") AppRoleExample example);

    int updateByPrimaryKeySelective(AppRole record);

    int updateByPrimaryKey(AppRole record);
}
