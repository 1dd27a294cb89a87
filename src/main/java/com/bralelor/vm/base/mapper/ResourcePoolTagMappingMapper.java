/*
 * Declares MyBatis operations for ResourcePoolTagMapping records keyed by an Integer id, either by
 * key or by a ResourcePoolTagMappingExample argument.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ResourcePoolTagMapping;
import com.bralelor.vm.base.domain.ResourcePoolTagMappingExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResourcePoolTagMappingMapper {
    long countByExample(ResourcePoolTagMappingExample example);

    int deleteByExample(ResourcePoolTagMappingExample example);

    /**
     * Takes a boxed Integer key and returns the deleted row count; any method added here needs its
     * own name, since MyBatis does not support overloaded mapper methods.
     */
    int deleteByPrimaryKey(Integer id);

    int insert(ResourcePoolTagMapping record);

    int insertSelective(ResourcePoolTagMapping record);

    List<ResourcePoolTagMapping> selectByExample(ResourcePoolTagMappingExample example);

    ResourcePoolTagMapping selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") ResourcePoolTagMapping record, @Param("example") ResourcePoolTagMappingExample example);

    int updateByExample(@Param("record") ResourcePoolTagMapping record, @Param("example") ResourcePoolTagMappingExample example);

    int updateByPrimaryKeySelective(ResourcePoolTagMapping record);

    int updateByPrimaryKey(ResourcePoolTagMapping record);
}
