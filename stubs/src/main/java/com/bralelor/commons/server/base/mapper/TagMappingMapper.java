package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.server.base.domain.TagMappingExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table tag_mapping (only the
 * statements the module calls).
 */
public interface TagMappingMapper {
    List<TagMapping> selectByExample(TagMappingExample example);
}
