/*
 * MyBatis mapper for resource pools: selection by tags and platform, tag listings, and listings
 * that include permission data. List arguments are bound by name so the mapped statements can
 * iterate over them.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ResourcePool;
import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.dto.ResourcePoolDTO;
import com.bralelor.vm.dto.ResourcePoolTagDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtResourcePoolMapper {
    //查询符合指定标签的资源池
    List<ResourcePool> selectResourcePoolsByTagsAndPlatform(@Param("tags") List<String> tags, @Param("platform")String platform);

    List<ResourcePoolTagDTO> selectResourcePoolTags();

    List<ResourcePoolTag> selectTags(@Param("resourcePoolIds") List<String> resourcePoolIds);

    /**
     * Narrows by two lists, tags and ids, and returns only pool id strings instead of full rows.
     */
    List<String> selectResourcePoolByTags(@Param("tags") List<String> tags, @Param("ids") List<String> ids);

    /**
     * Takes the pool id list bound as resourcePoolIds; the method below takes a platform string
     * instead.
     */
    List<ResourcePoolDTO> selectResourcePoolWithPermission(@Param("resourcePoolIds") List<String> resourcePoolIds);

    List<ResourcePoolDTO> selectResourcePoolByPlatformWithPermission(@Param("platform") String platform);

    /**
     * Takes no arguments and returns pool id strings only.
     */
    List<String> listResourcePoolIdNotInPerssion();

}
