package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudEvent;
import com.bralelor.commons.server.base.domain.CloudEventExample;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_event (only the
 * statements the module calls).
 */
public interface CloudEventMapper {
    int deleteByExample(CloudEventExample example);

    int insert(CloudEvent record);
}
