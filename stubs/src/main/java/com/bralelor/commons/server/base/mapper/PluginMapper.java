package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.Plugin;
import com.bralelor.commons.server.base.domain.PluginExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table plugin (only the statements
 * the module calls).
 */
public interface PluginMapper {
    List<Plugin> selectByExample(PluginExample example);
}
