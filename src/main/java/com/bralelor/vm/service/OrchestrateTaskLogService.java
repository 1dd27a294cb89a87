/*
 * Stores the task logs reported for a process and reads them back by order, node or task.
 * saveOrchestrateTaskLog upserts each log by id and tallies log statuses per node through
 * dealTaskLogStatus. It then writes a status derived from each node's tally onto that process's
 * work jobs. getLogsByOrderId takes the user-task jobs from OrchestrateWorkFlowService and pairs
 * each job with its node's logs, read in s_order order.
 */
package com.bralelor.vm.service;

import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateTaskLogExample;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkJobExample;
import com.bralelor.vm.base.mapper.OrchestrateTaskLogMapper;
import com.bralelor.vm.base.mapper.OrchestrateWorkJobMapper;
import com.bralelor.vm.dto.OrchestrateTaskLogDTO;
import com.bralelor.vm.dto.OrchestrateTaskStatusDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class OrchestrateTaskLogService {

    @Resource
    private OrchestrateTaskLogMapper orchestrateTaskLogMapper;

    @Resource
    private OrchestrateWorkFlowService orchestrateWorkFlowService;

    @Resource
    private OrchestrateWorkJobMapper orchestrateWorkJobMapper;

    /**
     * A null or empty list returns before any query runs, so an empty id list never reaches the IN
     * clause below.
     */
    public void saveOrchestrateTaskLog(String processId,List<OrchestrateTaskLog> logs){
        if(CollectionUtils.isEmpty(logs)){
            return;
        }
        // A single SELECT finds which of the incoming ids already exist. Each log is then updated
        // when its id was found and inserted otherwise, so resending the same batch overwrites
        // rows instead of adding duplicates.
        List<String> allIds = logs.stream().map(OrchestrateTaskLog::getId).collect(Collectors.toList());
        OrchestrateTaskLogExample example = new OrchestrateTaskLogExample();
        example.createCriteria().andIdIn(allIds);
        List<OrchestrateTaskLog> savedLogs = orchestrateTaskLogMapper.selectByExample(example);
        Set<String> savedIds = savedLogs.stream().map(OrchestrateTaskLog::getId).collect(Collectors.toCollection(HashSet::new));
        // Keyed by node id, with one counter object per node that collects every log of that node
        // in this batch.
        Map<String, OrchestrateTaskStatusDto> task_statusCount = new HashMap<>();
        if(CollectionUtils.isNotEmpty(logs)){
            for (OrchestrateTaskLog log : logs) {
                dealTaskLogStatus(task_statusCount, log);
                if(savedIds.contains(log.getId())) {
                    orchestrateTaskLogMapper.updateByPrimaryKey(log);
                }else{
                    orchestrateTaskLogMapper.insert(log);
                }
            }
        }
        //更新执行结果
        task_statusCount.entrySet().iterator().forEachRemaining(stringIntegerEntry -> {
            // Each node's status goes onto all jobs of this process with that node id. The record
            // sets only the status, and a selective update writes only non-null fields, so the
            // other job columns keep their values.
            OrchestrateWorkJobExample workJobExample = new OrchestrateWorkJobExample();
            workJobExample.createCriteria().andProcessIdEqualTo(processId)
                    .andNodeIdEqualTo(stringIntegerEntry.getKey());
            OrchestrateWorkJob job = new OrchestrateWorkJob();
            // The status written here is computed by OrchestrateTaskStatusDto from the counters
            // that dealTaskLogStatus bumped.
            job.setStatus(stringIntegerEntry.getValue().getStatus());
            orchestrateWorkJobMapper.updateByExampleSelective(job,workJobExample);
        });
    }

    /**
     * Finds or creates the counter for the log's node, then bumps the counter that matches the
     * status. A log with any other status still creates the counter, so that node's job status is
     * written as well. The status must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    private void dealTaskLogStatus(Map<String, OrchestrateTaskStatusDto> task_statusCount,
                                          OrchestrateTaskLog log) {
        OrchestrateTaskStatusDto taskStatusDto;
        if(!task_statusCount.containsKey(log.getNodeId())){
            taskStatusDto = new OrchestrateTaskStatusDto();
            task_statusCount.put(log.getNodeId(),taskStatusDto);
        }else {
            taskStatusDto = task_statusCount.get(log.getNodeId());
        }
        switch (log.getStatus()){
            case "EXCEPTION":
                taskStatusDto.incrementException();
                break;
            case "FAILED":
                taskStatusDto.incrementFailCount();
                break;
            case "START":
                taskStatusDto.incrementStart();
                break;
            case "END":
                taskStatusDto.incrementEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Returns one DTO per user-task job of the order, in t_index order, and each DTO carries its
     * node's logs. One log query runs per job.
     */
    public List<OrchestrateTaskLogDTO> getLogsByOrderId(String orderId){
        List<OrchestrateWorkJob> jobs = orchestrateWorkFlowService.getUserTaskWorkJobs(orderId);
        List<OrchestrateTaskLogDTO> results = new ArrayList<>();
        jobs.stream().forEach(job -> results.add(new OrchestrateTaskLogDTO(job,
                getLogsByNodeId(job.getNodeId()))));

        return results;
    }

    /**
     * Orders the node's logs by s_order ascending and returns an empty list when none match.
     */
    public List<OrchestrateTaskLog> getLogsByNodeId(String nodeId) {
        OrchestrateTaskLogExample example = new OrchestrateTaskLogExample();
        example.createCriteria().andNodeIdEqualTo(nodeId);
        example.setOrderByClause("s_order ASC");
        return orchestrateTaskLogMapper.selectByExample(example);
    }

    /**
     * Same as getLogsByNodeId, but the logs are filtered by task id.
     */
    public List<OrchestrateTaskLog> getLogsByTaskId(String taskId) {
        OrchestrateTaskLogExample example = new OrchestrateTaskLogExample();
        example.createCriteria().andTaskIdEqualTo(taskId);
        example.setOrderByClause("s_order ASC");
        return orchestrateTaskLogMapper.selectByExample(example);
    }
}
