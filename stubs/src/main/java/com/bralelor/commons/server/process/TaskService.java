package com.bralelor.commons.server.process;

import com.bralelor.commons.server.base.domain.FlowTask;
import com.bralelor.vm.common.constants.OrderConstants;
import com.bralelor.vm.service.OrderService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the platform's workflow engine (com.bralelor.commons): the approval tasks of flow_task. The
 * first approver to complete an open task decides the process; the other approvers' open tasks are closed and the
 * business (the order named by the process's business key) is told through OrderService.updateOrderStatus.
 */
@Service
public class TaskService {
    static final String PENDING = "PENDING";

    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Completes the task with its remarks. The result is the approver's decision: REJECTED (the OrderConstants
     * status or its name) rejects, anything else, null included, approves. A task that is no longer open is left as it is.
     */
    public void complete(FlowTask task, Object result) {
        String decision = OrderConstants.Status.REJECTED.name().equals(String.valueOf(result))
                ? OrderConstants.Status.REJECTED.name() : OrderConstants.Status.APPROVED.name();
        if (jdbcTemplate.update("UPDATE flow_task SET task_status = ?, task_remarks = ? WHERE id = ? AND task_status = ?",
                decision, task.getTaskRemarks(), task.getId(), PENDING) == 0) {
            return;
        }
        jdbcTemplate.update("UPDATE flow_task SET task_status = 'CLOSED' WHERE process_id = ? AND task_status = ?",
                task.getProcessId(), PENDING);
        jdbcTemplate.update("UPDATE flow_process SET process_status = ?, end_time = ? WHERE process_id = ?",
                decision, System.currentTimeMillis(), task.getProcessId());
        String businessKey = jdbcTemplate.queryForObject("SELECT business_key FROM flow_process WHERE process_id = ?",
                String.class, task.getProcessId());
        applicationContext.getBean(OrderService.class).updateOrderStatus(businessKey, decision);
    }

    /** The user's latest task in the process, open or not; null when the user has none. */
    public FlowTask getLastTaskByAssignee(String processId, String assignee) {
        List<FlowTask> tasks = jdbcTemplate.query("SELECT id, process_id, task_name, assignee, task_status, task_remarks, create_time"
                        + " FROM flow_task WHERE process_id = ? AND assignee = ? ORDER BY create_time DESC LIMIT 1",
                new BeanPropertyRowMapper<>(FlowTask.class), processId, assignee);
        return tasks.isEmpty() ? null : tasks.get(0);
    }
}
