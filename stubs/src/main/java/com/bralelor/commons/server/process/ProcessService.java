package com.bralelor.commons.server.process;

import com.bralelor.commons.server.base.domain.UserRole;
import com.bralelor.commons.server.base.domain.UserRoleExample;
import com.bralelor.commons.server.base.mapper.UserRoleMapper;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.utils.UUIDUtil;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the platform's workflow engine (com.bralelor.commons): an approval process is a row of
 * flow_process plus one open approval task (flow_task) for each administrator (user_role ADMIN without source).
 * TaskService completes it.
 */
@Service
public class ProcessService {
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private UserRoleMapper userRoleMapper;

    public void createProcess(String modelId, String processId, String applyUser, String businessKey, String moduleId) {
        long now = System.currentTimeMillis();
        jdbcTemplate.update("INSERT INTO flow_process (process_id, model_id, business_key, module_id, apply_user, process_status, create_time)"
                + " VALUES (?, ?, ?, ?, ?, 'RUNNING', ?)", processId, modelId, businessKey, moduleId, applyUser, now);
        UserRoleExample example = new UserRoleExample();
        example.createCriteria().andRoleIdEqualTo(RoleConstants.Id.ADMIN.name()).andSourceIdIsNull();
        userRoleMapper.selectByExample(example).stream().map(UserRole::getUserId).distinct().forEach(assignee ->
                jdbcTemplate.update("INSERT INTO flow_task (id, process_id, task_name, assignee, task_status, create_time)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", UUIDUtil.newUUID(), processId, "审批", assignee, TaskService.PENDING, now));
    }
}
