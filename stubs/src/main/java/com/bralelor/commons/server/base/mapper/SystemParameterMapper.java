package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.SystemParameter;
import com.bralelor.commons.server.base.domain.SystemParameterExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table system_parameter (only the
 * statements the module calls).
 */
public interface SystemParameterMapper {
    List<SystemParameter> selectByExample(SystemParameterExample example);

    int updateByPrimaryKeySelective(SystemParameter record);
}
