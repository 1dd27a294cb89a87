/*
 * Declares MyBatis operations for ResourcePoolTag records keyed by a String id, either by key or
 * by a ResourcePoolTagExample argument.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.base.domain.ResourcePoolTagExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResourcePoolTagMapper {
    long countByExample(ResourcePoolTagExample example);

    int deleteByExample(ResourcePoolTagExample example);

    int deleteByPrimaryKey(String id);

    int insert(ResourcePoolTag record);

    int insertSelective(ResourcePoolTag record);

    List<ResourcePoolTag> selectByExample(ResourcePoolTagExample example);

    ResourcePoolTag selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ResourcePoolTag record, @Param("example") ResourcePoolTagExample example);

    int updateByExample(@Param("record") ResourcePoolTag record, @Param("example") ResourcePoolTagExample example);

    int updateByPrimaryKeySelective(ResourcePoolTag record);

    int updateByPrimaryKey(ResourcePoolTag record);
}
