package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.commons.server.base.domain.DictionaryExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table dictionary (only the
 * statements the module calls).
 */
public interface DictionaryMapper {
    List<Dictionary> selectByExample(DictionaryExample example);
}
