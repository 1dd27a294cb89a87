package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.FlowTask;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table flow_task (only the
 * statements the module calls).
 */
public interface FlowTaskMapper {
    FlowTask selectByPrimaryKey(String id);
}
