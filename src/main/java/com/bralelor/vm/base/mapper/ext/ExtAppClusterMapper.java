/*
 * MyBatis mapper that searches app clusters using an AppClusterExample filter and returns DTO
 * rows.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.AppClusterExample;
import com.bralelor.vm.dto.AppClusterDTO;

import java.util.List;

public interface ExtAppClusterMapper {
    List<AppClusterDTO> search(AppClusterExample example);
}
