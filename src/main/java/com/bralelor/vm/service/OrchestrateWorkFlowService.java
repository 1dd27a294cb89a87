/*
 * Closes out an orchestrated order. It checks the task logs of the order's user-task jobs, sets
 * the order and workflow statuses from them, and pulls the process result data from the
 * orchestration service. From that data it stores newly created servers and changes to servers,
 * disks and power state. handleFlow drives the whole path: it calls updateWorkFlowStatus, then
 * getFlowData, then the four save methods in that order. Each save method reads its own keys of
 * the flow data and returns when they are absent. On any exception a save method logs the data
 * with passwords masked and marks the order ERROR.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.utils.AesUtilForShell;
import com.bralelor.commons.server.utils.BeanTypeUtil;
import com.bralelor.commons.utils.HttpClientConfig;
import com.bralelor.commons.utils.HttpClientUtil;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.base.domain.AppCluster;
import com.bralelor.vm.base.domain.AppRole;
import com.bralelor.vm.base.domain.OrchestrateTaskLogExample;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkJobExample;
import com.bralelor.vm.base.domain.OrchestrateWorkflow;
import com.bralelor.vm.base.domain.OrchestrateWorkflowExample;
import com.bralelor.vm.base.domain.VmIp;
import com.bralelor.vm.base.domain.VmIpExample;
import com.bralelor.vm.base.mapper.OrchestrateTaskLogMapper;
import com.bralelor.vm.base.mapper.OrchestrateWorkJobMapper;
import com.bralelor.vm.base.mapper.OrchestrateWorkflowMapper;
import com.bralelor.vm.base.mapper.VmIpMapper;
import com.bralelor.vm.base.orchestrate.OrchestrateBaseResult;
import com.bralelor.vm.common.constants.ActivitiNode;
import com.bralelor.vm.common.constants.OrderConstants;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class OrchestrateWorkFlowService {

    @Resource
    private OrchestrateWorkflowMapper orchestrateWorkflowMapper;

    @Resource
    private OrchestrateWorkJobMapper orchestrateWorkJobMapper;

    @Resource
    private OrchestrateTaskLogMapper orchestrateTaskLogMapper;

    @Resource
    private OrderService orderService;

    @Resource
    private CloudServerService cloudServerService;

    @Resource
    private Environment environment;

    @Resource
    private AppClusterService appClusterService;

    @Resource
    private VmIpMapper vmIpMapper;

    @Resource
    private ResourceAllocateService resourceAllocateService;

    @Resource
    private VmService vmService;

    @Resource
    private ResourceService resourceService;

    /**
     * Returns the workflows that are not yet settled, including those in WARNING, which handleFlow
     * may later move to ERROR.
     */
    public List<OrchestrateWorkflow> getPendingWorkflows(){
        OrchestrateWorkflowExample example = new OrchestrateWorkflowExample();
        example.createCriteria().andStatusIn(Arrays.asList(ActivitiNode.WorkflowStatus.RUNNING.name(),ActivitiNode.WorkflowStatus.PENDING.name(),ActivitiNode.WorkflowStatus.WARNING.name()));
        return orchestrateWorkflowMapper.selectByExample(example);
    }

    /**
     * When oldStatus is given, the update acts as a compare-and-set. For example, with oldStatus
     * WARNING and the row at RUNNING, no row matches and the method returns false. A blank
     * oldStatus sets the status whatever it was. The method returns true when at least one
     * workflow row of the order changed.
     */
    public boolean updateWorkFlowStatus(String orderId,String oldStatus,String status){
        OrchestrateWorkflowExample example = new OrchestrateWorkflowExample();
        OrchestrateWorkflowExample.Criteria criteria = example.createCriteria().andOrderIdEqualTo(orderId);
        if(StringUtils.isNotBlank(oldStatus)){
            criteria.andStatusEqualTo(oldStatus);
        }
        OrchestrateWorkflow record = new OrchestrateWorkflow();
        record.setStatus(status);
        return orchestrateWorkflowMapper.updateByExampleSelective(record,example)>0;
    }

    /**
     * Selects only the UserTask jobs of the order, ordered by t_index ascending. handleFlow and
     * OrchestrateTaskLogService both build on this list.
     */
    public List<OrchestrateWorkJob> getUserTaskWorkJobs(String orderId) {
        OrchestrateWorkJobExample example = new OrchestrateWorkJobExample();
        example.createCriteria().andOrderIdEqualTo(orderId)
                .andTypeEqualTo(ActivitiNode.Types.UserTask.name());
        example.setOrderByClause("t_index ASC");
        return orchestrateWorkJobMapper.selectByExample(example);
    }

    /**
     * Settles the order and workflow status from the task logs, then stores the process results.
     * Results are saved with success true only when every user-task node logged both a START and
     * an END and no node logged EXCEPTION or FAILED.
     */
    public void handleFlow(String orderId, String processId) {
        List<OrchestrateWorkJob> jobs = getUserTaskWorkJobs(orderId);
        List<String> nodeIds = jobs.stream().map(OrchestrateWorkJob::getNodeId).collect(Collectors.toList());

        // An order with no user-task jobs cannot be judged, so the method stops with an exception
        // before any status changes.
        if(nodeIds.size()==0){
            throw new IllegalStateException(String.format("Cannot Fined Jobs Of OrderId: %s",orderId));
        }
        // Counts the START and END logs across all user-task nodes. A finished flow has one of
        // each per node, so three nodes give an expected count of 6.
        OrchestrateTaskLogExample noStartOrEndExample = new OrchestrateTaskLogExample();
        noStartOrEndExample.or().andNodeIdIn(nodeIds).andStatusEqualTo(ActivitiNode.LogStatus.START.name());
        noStartOrEndExample.or().andNodeIdIn(nodeIds).andStatusEqualTo(ActivitiNode.LogStatus.END.name());

        boolean success = false;

        // The count differs when some node has not logged both its start and its end.
        if(orchestrateTaskLogMapper.countByExample(noStartOrEndExample)!=nodeIds.size()*2){
            //log异常
            boolean updated = updateWorkFlowStatus(orderId,ActivitiNode.WorkflowStatus.WARNING.name(),ActivitiNode.WorkflowStatus.ERROR.name());
           // The WARNING to ERROR step succeeds only when the workflow is already in WARNING. On
           // the first mismatch the workflow is set to WARNING after 30 seconds, and the method
           // returns without saving any results. A later call that still sees the mismatch moves
           // the workflow to ERROR, marks the order ERROR and goes on to save results with success
           // false.
           if(!updated){
               //流程尚未处于WARNING状态：等待30秒后标记为WARNING
               try {
                   // This blocks the calling thread. An interrupt is only logged, and the WARNING
                   // update still runs afterwards.
                   Thread.sleep(30000);
               } catch (InterruptedException e) {
                   LogUtil.error(e.getMessage(),e);
               }
               updateWorkFlowStatus(orderId,null,ActivitiNode.WorkflowStatus.WARNING.name());
               return;
           }
            orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
        }else{
            // All starts and ends are present, so only a logged EXCEPTION or FAILED on any node
            // can make the order fail.
            OrchestrateTaskLogExample haveFailedExample = new OrchestrateTaskLogExample();
            haveFailedExample.or().andNodeIdIn(nodeIds).andStatusEqualTo(ActivitiNode.LogStatus.EXCEPTION.name());
            haveFailedExample.or().andNodeIdIn(nodeIds).andStatusEqualTo(ActivitiNode.LogStatus.FAILED.name());
            if(orchestrateTaskLogMapper.countByExample(haveFailedExample)>0){
                orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
                updateWorkFlowStatus(orderId,null,ActivitiNode.WorkflowStatus.ERROR.name());
            }else{
                // This is the only branch that sets success, and success is what makes
                // saveOrchestrateVmData release allocations and retag IPs.
                success = true;
                orderService.updateOrderStatus(orderId,null,OrderConstants.Status.FINISHED.name());
                updateWorkFlowStatus(orderId,null,ActivitiNode.WorkflowStatus.SUCCESS.name());
            }
        }

        // Runs on every path that gets this far, including the error ones. A null result is only
        // logged, and each save method then returns at once.
        JSONObject data = getFlowData(processId);
        if(data==null){
            LogUtil.error("---ERROR: No Data Of Process:"+processId);
        }
        //保存虚拟机创建结果
        saveOrchestrateVmData(orderId,data,success);
        //保存虚拟机变更结果
        saveOrchestrateVmUpdates(orderId,data,success);
        //保存磁盘变更结果
        saveOrchestrateDiskUpdates(orderId,data,success);
        //保存启停机执行结果
        saveVmOperationResult(orderId,data,success);
    }

    /**
     * Reads the vm_create entry, which maps each role name to an array of server objects. It saves
     * one app cluster per call and one app role per role name. Only servers whose cloudServerId is
     * not stored yet are saved, so running the method again does not add them twice.
     */
    public void saveOrchestrateVmData(String orderId,JSONObject data,boolean success){
        try {
            if(data==null){
                return;
            }
            LogUtil.info(String.format("开始保存编排服务执行结果，订单ID：%s；success：%s",orderId,success));
            String vmServiceId = "vm_create";
            JSONObject vmData = data.getJSONObject(vmServiceId);
            if(vmData==null){
                return;
            }
            AppCluster cluster = appClusterService.saveAppCLuster(orderId);
            String clusterId = cluster.getId();
            Iterator<String> roleNames = vmData.keySet().iterator();
            while (roleNames.hasNext()){
                String roleName = roleNames.next();
                AppRole role = appClusterService.saveAppRole(clusterId, roleName, orderId);
                String roleId = role.getId();
                JSONArray vms = vmData.getJSONArray(roleName);
                for(int i = 0;i<vms.size();i++){
                    JSONObject vm = vms.getJSONObject(i);
                    String cloudServerId = vm.getString("cloudServerId");
                    // Servers already stored are skipped entirely, including the cleanup steps
                    // below.
                    if(cloudServerService.getCloudServerById(cloudServerId)==null){
                        //新建虚机信息
                        //解密后保存；
                        vm.put("imageLoginPassword",AesUtilForShell.decrypt(vm.getString("imageLoginPassword")));
                        vm.put("loginPassword",AesUtilForShell.decrypt(vm.getString("loginPassword")));
                        String orderItemId = vm.getString("orderItemId");

                        // The underscore-prefixed keys pass the cluster and role ids into
                        // saveServer through the vm object.
                        vm.put("_clusterId",clusterId);
                        vm.put("_roleId",roleId);

                        // The order comes from the server entry's own orderId field, while the
                        // order item comes from its orderItemId.
                        CloudServer server = cloudServerService.saveServer(cloudServerId,orderService.getOrderItem(orderItemId),orderService.getOrder(vm.getString("orderId")),vm,vm.toJSONString());
                        resourceService.updateCloudServerIp(vm, server);
                        // These cleanups run only for a successful flow. On failure the server is
                        // still saved, but its allocation, order check and IP type are left as
                        // they were.
                        if(success){
                            //取消资源分配
                            resourceAllocateService.cancelAllocate(orderId,orderItemId);
                            //删除订单检查记录
                            vmService.deleteOrderCheck(orderId,orderItemId);
                            //更新VmIp资源类型
                            VmIpExample vmIpExample = new VmIpExample();
                            // Only the VmIp rows bound to this server id and this order item are
                            // retagged. The selective update changes only resourceType.
                            vmIpExample.createCriteria().andResourceIdEqualTo(cloudServerId).andOrderItemIdEqualTo(orderItemId);
                            VmIp vmIp = new VmIp();
                            vmIp.setResourceType("vm");
                            vmIpMapper.updateByExampleSelective(vmIp,vmIpExample);
                        }
                        LogUtil.info(String.format("Saving CloudServer Id: %s; SavedServerId: %s; InstanceName: %s; UUID: %s",vm.getString("cloudServerId"),server.getId(),server.getInstanceName(),server.getInstanceName()));
                    }
                }
            }
            LogUtil.info(String.format("结束保存编排服务执行结果，订单ID：%s；success：%s",orderId,success));
        } catch (Exception e) {
            // Any exception ends the loop for all remaining roles and servers and marks the order
            // ERROR. Because the exception is not rethrown, handleFlow still goes on to the other
            // save methods.
            LogUtil.error("保存编排执行结果失败！"+e.getMessage(),e);
            //日志中屏蔽已解密的密码
            LogUtil.error("保存编排执行结果失败！data : "+ withPasswordsMasked(data));
            orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
        }

    }

    /**
     * The flow data as JSON with the values of imageLoginPassword and loginPassword replaced by ******, for the logs.
     */
    private static String withPasswordsMasked(JSONObject data) {
        // The value part matches either a character that is not a quote or backslash, or a
        // backslash followed by any character. An escaped quote inside a password therefore does
        // not end the match early, and the whole value is replaced.
        return data.toJSONString().replaceAll("\"(imageLoginPassword|loginPassword)\":\"(?:[^\"\\\\]|\\\\.)*\"", "\"$1\":\"******\"");
    }

    /**
     * Reads the vm_update entry, which maps role names to arrays of server results. For each
     * result it passes on only the id, CPU, memory and instance type fields. The success flag only
     * appears in the log lines here.
     */
    public void saveOrchestrateVmUpdates(String orderId,JSONObject data,boolean success){
        try {
            if(data==null){
                return;
            }
            LogUtil.info(String.format("开始保存编排服务虚机变更执行结果，订单ID：%s；success：%s",orderId,success));
            String vmServiceId = "vm_update";
            JSONObject resultData = data.getJSONObject(vmServiceId);
            if(resultData==null){
                return;
            }
            Iterator<String> roleNames = resultData.keySet().iterator();
            while (roleNames.hasNext()){
                String roleName = roleNames.next();
                JSONArray results = resultData.getJSONArray(roleName);
                for(int i = 0;i<results.size();i++){
                    // Each array element is converted to CloudServer. A fresh object then receives
                    // just the copied fields, so nothing else from the parsed result reaches
                    // updateServer.
                    CloudServer resultServer = results.getObject(i,CloudServer.class);
                    CloudServer cloudServer = new CloudServer();
                    cloudServer.setId(resultServer.getId());
                    cloudServer.setCpu(resultServer.getCpu());
                    cloudServer.setMemory(resultServer.getMemory());
                    cloudServer.setInstanceType(resultServer.getInstanceType());
                    cloudServer.setInstanceTypeDescription(resultServer.getInstanceTypeDescription());

                    cloudServerService.updateServer(cloudServer);
                }
            }
            LogUtil.info(String.format("结束保存编排服务虚机变更执行结果，订单ID：%s；success：%s",orderId,success));
        } catch (Exception e) {
            LogUtil.error("保存编排虚机变更执行结果失败！"+e.getMessage(),e);
            LogUtil.error("保存编排虚机变更执行结果失败！data : "+ withPasswordsMasked(data));
            orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
        }

    }

    /**
     * Works like saveOrchestrateVmUpdates, but reads the disk_update entry and passes on only the
     * id and the disk field.
     */
    public void saveOrchestrateDiskUpdates(String orderId,JSONObject data,boolean success){
        try {
            if(data==null){
                return;
            }
            LogUtil.info(String.format("开始保存编排服务磁盘变更执行结果，订单ID：%s；success：%s",orderId,success));
            String vmServiceId = "disk_update";
            JSONObject resultData = data.getJSONObject(vmServiceId);
            if(resultData==null){
                return;
            }
            Iterator<String> roleNames = resultData.keySet().iterator();
            while (roleNames.hasNext()){
                String roleName = roleNames.next();
                JSONArray results = resultData.getJSONArray(roleName);
                for(int i = 0;i<results.size();i++){
                    CloudServer resultServer = results.getObject(i,CloudServer.class);
                    CloudServer cloudServer = new CloudServer();
                    cloudServer.setId(resultServer.getId());
                    cloudServer.setDisk(resultServer.getDisk());
                    cloudServerService.updateServer(cloudServer);
                }
            }
            LogUtil.info(String.format("结束保存编排服务磁盘变更执行结果，订单ID：%s；success：%s",orderId,success));
        } catch (Exception e) {
            LogUtil.error("保存编排磁盘变更执行结果失败！"+e.getMessage(),e);
            LogUtil.error("保存编排磁盘变更执行结果失败！data : "+ withPasswordsMasked(data));
            orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
        }

    }

    /**
     * Collects the results under vm_stop and vm_start, for all roles, into one list. For each
     * entry it updates only the server's instance status.
     */
    public void saveVmOperationResult(String orderId,JSONObject data,boolean success){
        String operation = "虚拟机启停";
        try {
            if(data==null){
                return;
            }
            LogUtil.info(String.format("开始保存%s执行结果，订单ID：%s；success：%s",operation,orderId,success));
            String startServiceId = "vm_start";
            String stopServiceId = "vm_stop";
            JSONObject startData = data.getJSONObject(startServiceId);
            JSONObject stopData = data.getJSONObject(stopServiceId);
            JSONArray results = new JSONArray();
            // Stop results are added before start results. If the same server appears in both, its
            // start entry is applied last, and that status is the one kept.
            if(stopData!=null){
                Iterator<String> roleNames = stopData.keySet().iterator();
                while (roleNames.hasNext()){
                    String roleName = roleNames.next();
                    results.addAll(stopData.getJSONArray(roleName));
                }
            }
            if(startData!=null){
                Iterator<String> roleNames = startData.keySet().iterator();
                while (roleNames.hasNext()){
                    String roleName = roleNames.next();
                    results.addAll(startData.getJSONArray(roleName));
                }
            }
            // Neither key held any entries, so the method returns before the end log line.
            if(results.size()==0){
                return;
            }
            for(int i = 0;i<results.size();i++){
                CloudServer resultServer = results.getObject(i,CloudServer.class);
                CloudServer cloudServer = new CloudServer();
                cloudServer.setId(resultServer.getId());
                cloudServer.setInstanceStatus(resultServer.getInstanceStatus());
                cloudServerService.updateServer(cloudServer);
            }
            LogUtil.info(String.format("结束保存%s执行结果，订单ID：%s；success：%s",operation,orderId,success));
        } catch (Exception e) {
            LogUtil.error("保存"+operation+"执行结果失败！"+e.getMessage(),e);
            LogUtil.error("保存"+operation+"失败！data : "+ withPasswordsMasked(data));
            orderService.updateOrderStatus(orderId,null, OrderConstants.Status.ERROR.name());
        }

    }

    /**
     * Fetches the process data from the orchestration service. It returns the data object, or null
     * when the response has no data field or that field is blank.
     */
    public JSONObject getFlowData(String processId){
        String orchestratorUrl = environment.getProperty("orchestrateWorkExecute");
        // The configured base value is joined directly to getFlowData, so it must already end with
        // a path separator.
        String url = orchestratorUrl+"getFlowData" + "/" + processId;
        String dataStr = HttpClientUtil.get(url,new HttpClientConfig());
        JSONObject retData = JSONObject.parseObject(dataStr);
        if(retData.containsKey("data")&&!StringUtils.isBlank(retData.getString("data"))) {
            return retData.getJSONObject("data");
        }else{
            LogUtil.error("流程数据为空，无法解析！processId: "+processId);
            return null;
        }

    }

    /**
     * Performs a GET and deserializes the body as clazza, with clazzb as its generic type
     * argument. A result that reports failure is logged together with the raw body but still
     * returned, so callers must check getSuccess themselves.
     */
    public static <T extends OrchestrateBaseResult,G> T requestToOrche(String url,Class<T> clazza,Class<G> clazzb){
        String resultData = HttpClientUtil.get(url,new HttpClientConfig());
        T taskLogResult = (T) BeanTypeUtil.fromJson(resultData,clazza,clazzb);
        if(!taskLogResult.getSuccess()){
            LogUtil.error(String.format("Error Request OrchestrateService. url: %s; msg: %s; data: %s",url, taskLogResult.getMessage(),resultData));
        }

        return taskLogResult;
    }

    /**
     * Reads the job including its BLOB columns and returns the first match, or null when no job
     * has that task id.
     */
    public OrchestrateWorkJob getJobByTaskId(String taskNodeId) {
        OrchestrateWorkJobExample orchestrateWorkJobExample = new OrchestrateWorkJobExample();
        orchestrateWorkJobExample.createCriteria().andTaskIdEqualTo(taskNodeId);
        List<OrchestrateWorkJob> jobs = orchestrateWorkJobMapper.selectByExampleWithBLOBs(orchestrateWorkJobExample);
        if(jobs.size()>0){
            return jobs.get(0);
        }
        return null;
    }

    /**
     * Same as getJobByTaskId, but matches on node id.
     */
    public OrchestrateWorkJob getJobByNodeId(String nodeId) {
        OrchestrateWorkJobExample orchestrateWorkJobExample = new OrchestrateWorkJobExample();
        orchestrateWorkJobExample.createCriteria().andNodeIdEqualTo(nodeId);
        List<OrchestrateWorkJob> jobs = orchestrateWorkJobMapper.selectByExampleWithBLOBs(orchestrateWorkJobExample);
        if(jobs.size()>0){
            return jobs.get(0);
        }
        return null;
    }
}
