/*
 * MyBatis mapper that inserts a list of TagMapping rows in one call, with the list bound as
 * mappings.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.commons.server.base.domain.TagMapping;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtTagMappingMapper {
    void batchInsert(@Param("mappings") List<TagMapping> mappings);
}
