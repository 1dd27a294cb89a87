package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.server.base.domain.TagValueExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table tag_value (only the
 * statements the module calls).
 */
public interface TagValueMapper {
    List<TagValue> selectByExample(TagValueExample example);

    TagValue selectByPrimaryKey(String id);
}
