/*
 * MyBatis mapper for resource pool tags, either by platform alone or by platform together with a
 * list of pool ids.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.dto.ResourcePoolTagDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtResourcePoolTagMapper {

    //查询指定平台的资源池标签
    List<ResourcePoolTag> getResourcePoolTagByPlatform(@Param("platform") String platform);

    /**
     * Unlike the platform-only query, this returns ResourcePoolTagDTO rows and is narrowed by the
     * resourcePoolIds list.
     */
    List<ResourcePoolTagDTO> getResourcePoolTagByPlatformAndId(@Param("resourcePoolIds") List<String> resourcePoolIds, @Param("platform") String platform);
}
