/*
 * Declares MyBatis operations for ResourcePoolPermission records keyed by a String id, either by
 * key or by a ResourcePoolPermissionExample argument.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ResourcePoolPermission;
import com.bralelor.vm.base.domain.ResourcePoolPermissionExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResourcePoolPermissionMapper {
    long countByExample(ResourcePoolPermissionExample example);

    int deleteByExample(ResourcePoolPermissionExample example);

    int deleteByPrimaryKey(String id);

    /**
     * A single unannotated record parameter is handed to the statement as is, so the statement
     * reads its properties directly; the return value is the inserted row count.
     */
    int insert(ResourcePoolPermission record);

    int insertSelective(ResourcePoolPermission record);

    List<ResourcePoolPermission> selectByExample(ResourcePoolPermissionExample example);

    ResourcePoolPermission selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ResourcePoolPermission record, @Param("example") ResourcePoolPermissionExample example);

    int updateByExample(@Param("record") ResourcePoolPermission record, @Param("example") ResourcePoolPermissionExample example);

    int updateByPrimaryKeySelective(ResourcePoolPermission record);

    int updateByPrimaryKey(ResourcePoolPermission record);
}
