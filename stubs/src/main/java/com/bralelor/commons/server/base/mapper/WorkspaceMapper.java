package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.domain.WorkspaceExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table workspace (only the
 * statements the module calls).
 */
public interface WorkspaceMapper {
    List<Workspace> selectByExample(WorkspaceExample example);

    Workspace selectByPrimaryKey(String id);
}
