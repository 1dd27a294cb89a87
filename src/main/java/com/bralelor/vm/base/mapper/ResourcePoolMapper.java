/*
 * Declares MyBatis operations for ResourcePool records keyed by a String id, and pairs its selects
 * and updates with WithBLOBs variants that use the same ResourcePool type.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.ResourcePoolExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResourcePoolMapper {
    long countByExample(ResourcePoolExample example);

    int deleteByExample(ResourcePoolExample example);

    int deleteByPrimaryKey(String id);

    int insert(ResourcePool record);

    int insertSelective(ResourcePool record);

    /**
     * Has the same argument and result types as selectByExample; the two differ only in the
     * statement MyBatis binds to each name, so callers choose between them by name.
     */
    List<ResourcePool> selectByExampleWithBLOBs(ResourcePoolExample example);

    List<ResourcePool> selectByExample(ResourcePoolExample example);

    ResourcePool selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ResourcePool record, @Param("example") ResourcePoolExample example);

    int updateByExampleWithBLOBs(@Param("record") ResourcePool record, @Param("example") ResourcePoolExample example);

    int updateByExample(@Param("record") ResourcePool record, @Param("example") ResourcePoolExample example);

    int updateByPrimaryKeySelective(ResourcePool record);

    int updateByPrimaryKeyWithBLOBs(ResourcePool record);

    int updateByPrimaryKey(ResourcePool record);
}
