/*
 * Every 10 seconds, in release mode only, polls the external orchestrator for each pending
 * workflow and mirrors its state locally. For each workflow, in parallel, it fetches the process
 * instance: on success it updates the stored workflow status, and on failure it passes the order
 * and process ids to handleFlow. It then gathers the logs of the order's user-task jobs into one
 * list and saves that list under the process id. A failure in one workflow is logged and does not
 * stop the others.
 */
package com.bralelor.vm.job;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.utils.GlobalConfigurations;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkflow;
import com.bralelor.vm.base.orchestrate.OrchestrateResult;
import com.bralelor.vm.base.orchestrate.OrchestrateResultWithList;
import com.bralelor.vm.base.orchestrate.OrchestrateWorkFlowInstance;
import com.bralelor.vm.service.OrchestrateTaskLogService;
import com.bralelor.vm.service.OrchestrateWorkFlowService;

import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class OrchestrateLogSyncJob {
    @Resource
    private OrchestrateTaskLogService orchestrateTaskLogService;
    @Resource
    private OrchestrateWorkFlowService orchestrateWorkFlowService;
    @Resource
    private Environment environment;

    /**
     * 定时同步待处理编排工作流的状态及节点日志
     */
    @Scheduled(fixedRate = 10000)   //10S执行一次
    public void expire() {
        // Outside release mode the method returns before any database or orchestrator call.
        if (!GlobalConfigurations.isReleaseMode()) {
            return;
        }
        // The endpoint paths are appended directly to this value, so it must end with a separator.
        // For example, a base of "X/" and process id 42 gives "X/getProcessInstance/42".
        String orchestratorUrl = environment.getProperty("orchestrateWorkExecute");
        List<OrchestrateWorkflow> pendingWorkflowList = orchestrateWorkFlowService.getPendingWorkflows();
        if (pendingWorkflowList.size() > 0) {
            LogUtil.info(String.format("Find [%s] Pending Work Flows", pendingWorkflowList.size()));
        }
        if (CollectionUtils.isNotEmpty(pendingWorkflowList)) {
            // Each workflow runs in its own parallel stream task, with its own try block, so an
            // exception affects only that workflow.
            pendingWorkflowList.parallelStream().forEach(orchestrateWorkflow -> {
                String workFlowStatusUrl = orchestratorUrl + "getProcessInstance/" + orchestrateWorkflow.getProcessId();
                try {
                    // A Vector is used because the nested parallel stream below adds to this list
                    // from several threads at once.
                    List<OrchestrateTaskLog> logs = new Vector<>();
                    OrchestrateResult<OrchestrateWorkFlowInstance> orchestrateResult = OrchestrateWorkFlowService.requestToOrche(workFlowStatusUrl, OrchestrateResult.class, OrchestrateWorkFlowInstance.class);
                    if (orchestrateResult.getSuccess()) {
                        LogUtil.info(String.format("Get Process Result Success: %s, processId: %s", JSONObject.toJSONString(orchestrateResult), orchestrateWorkflow.getProcessId()));
                        // On success, the id and status come from the orchestrator's response
                        // data, not from the local workflow record.
                        orchestrateWorkFlowService.updateWorkFlowStatus(orchestrateResult.getData().getId(), null, orchestrateResult.getData().getStatus());
                    } else {
                        LogUtil.info((String.format("Get Process Result Failed: %s, processId: %s", JSONObject.toJSONString(orchestrateResult), orchestrateWorkflow.getProcessId())));
                        orchestrateWorkFlowService.handleFlow(orchestrateWorkflow.getOrderId(), orchestrateWorkflow.getProcessId());
                    }
                    //无论流程是成功还是失败，都需要去检查是否有工作节点需要用户进行页面处理
                    List<OrchestrateWorkJob> jobs = orchestrateWorkFlowService.getUserTaskWorkJobs(orchestrateWorkflow.getOrderId());
                    if (CollectionUtils.isNotEmpty(jobs)) {
                        // Log fetches run in parallel per job. A fetch whose result is
                        // unsuccessful is skipped silently, but a thrown exception leaves this
                        // loop and skips the save for the whole workflow.
                        jobs.parallelStream().forEach(job -> {
                            //去获取每个节点的日志数据
                            String getLogsUrl = orchestratorUrl + "getLogs/" + orchestrateWorkflow.getProcessId() + "/" + job.getNodeId();
                            OrchestrateResultWithList<OrchestrateTaskLog> taskLogResult = OrchestrateWorkFlowService.requestToOrche(getLogsUrl, OrchestrateResultWithList.class, OrchestrateTaskLog.class);
                            if (taskLogResult.getSuccess()) {
                                logs.addAll(taskLogResult.getData());
                            }
                        });
                    }
                    //无论流程是失败还是成功，都保存收集到的日志
                    orchestrateTaskLogService.saveOrchestrateTaskLog(orchestrateWorkflow.getProcessId(), logs);
                } catch (Exception e) {
                    LogUtil.error(e.getMessage(), e);
                }
            });
        }
    }
}
