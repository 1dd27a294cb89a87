/*
 * MyBatis mapper that returns every region and every operating system as maps with string keys and
 * values.
 */
package com.bralelor.vm.base.mapper.ext;

import java.util.List;
import java.util.Map;

public interface ExtSearchMapper {
    List<Map<String, String>> getAllRegion();

    List<Map<String, String>> getAllOs();
}
