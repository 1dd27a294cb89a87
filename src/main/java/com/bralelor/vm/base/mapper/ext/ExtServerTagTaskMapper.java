/*
 * MyBatis mapper that lists server tag tasks as DTOs, using a ServerTagTaskRequest as the filter.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.dto.ServerTagTaskDTO;
import com.bralelor.vm.dto.request.ServerTagTaskRequest;

import java.util.List;

public interface ExtServerTagTaskMapper {
    List<ServerTagTaskDTO> selectByExample(ServerTagTaskRequest example);
}
