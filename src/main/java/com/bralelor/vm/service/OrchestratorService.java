/*
 * Turns a task graph drawn for an order into stored orchestration rows and a deployable Activiti
 * BPMN process. getValidatedPaths walks the task relations from the start node to give each task a
 * layer number, and rejects graphs with cross-layer nodes, unreached nodes or unmet dependencies.
 * getGradationPath folds those layer maps into an ordered list of layers, and saveProductItemPaths
 * writes one OrchestratorTask per order item plus start, end and parallel-gateway tasks, linked by
 * OrchestratorTaskRelation rows. saveWorkJobs then replaces the order's work jobs and job
 * relations from those task rows, and dynamicCreatBpmn and generateAndSaveBpmnFile turn the jobs
 * into BPMN elements and sequence flows, deploy them and keep the XML. getFlowChartDtoByOrderId
 * reads the jobs back with a per-layer layout for display, and the later steps share state only
 * through database rows keyed by the order id.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.OrchestrateTaskData;
import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkJobExample;
import com.bralelor.vm.base.domain.OrchestrateWorkJobRelation;
import com.bralelor.vm.base.domain.OrchestrateWorkJobRelationExample;
import com.bralelor.vm.base.domain.OrchestrateWorkflow;
import com.bralelor.vm.base.domain.OrchestrateWorkflowExample;
import com.bralelor.vm.base.domain.OrchestratorTask;
import com.bralelor.vm.base.domain.OrchestratorTaskExample;
import com.bralelor.vm.base.domain.OrchestratorTaskModel;
import com.bralelor.vm.base.domain.OrchestratorTaskRelation;
import com.bralelor.vm.base.domain.OrchestratorTaskRelationExample;
import com.bralelor.vm.base.mapper.OrchestrateWorkJobMapper;
import com.bralelor.vm.base.mapper.OrchestrateWorkJobRelationMapper;
import com.bralelor.vm.base.mapper.OrchestrateWorkflowMapper;
import com.bralelor.vm.base.mapper.OrchestratorTaskMapper;
import com.bralelor.vm.base.mapper.OrchestratorTaskRelationMapper;
import com.bralelor.vm.common.constants.ActivitiNode;
import com.bralelor.vm.dto.FlowChartDTO;
import com.bralelor.vm.dto.OrchestrateJobRelationDTO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CustomProperty;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
@Transactional
public class OrchestratorService {

    @Resource
    private OrchestratorTaskMapper orchestratorTaskMapper;
    @Resource
    private OrchestratorTaskRelationMapper orchestratorTaskRelationMapper;
    @Resource
    private OrchestrateWorkJobMapper orchestrateWorkJobMapper;
    @Resource
    private OrchestrateWorkJobRelationMapper orchestrateWorkJobRelationMapper;
    /**
     * Injected by bean name, so the Activiti repository bean registered as
     * activitiRepositoryService is the one used to deploy and read back generated processes.
     */
    @Resource(name = "activitiRepositoryService")
    private RepositoryService repositoryService;
    @Resource
    OrchestrateWorkflowMapper orchestrateWorkflowMapper;
    @Resource
    private OrderService orderService;
    @Resource
    private OrchestrateTaskLogService orchestrateTaskLogService;
    @Resource
    private OrchestrateWorkFlowService orchestrateWorkFlowService;

    /**
     * 根据分层路径保存 OrchestratorTask 和 OrchestratorTaskRelation，以及 product_item 的依赖关系
     *
     * @param originPaths
     * @param taskId_orderItemIds
     * @param orderItemId_task
     * @param orderId
     */
    public void saveProductItemPaths(List<Map<String, Integer>> originPaths, Map<String, List<String>> taskId_orderItemIds,
                                     Map<String, OrchestratorTaskModel> orderItemId_task, String orderId) {

        // The start node is stored first with layer index 0 and a fresh UUID as its id, since it
        // has no order item; its id is the source of every relation made for the first layer with
        // items.
        OrchestratorTask startItem = saveNewTask("开始", orderId, null, ActivitiNode.Types.StartEvent, "START EVENT", 0);
        // Each set holds the task ids found at the same step in any validated path, in step order.
        List<Set<String>> gradationPath = getGradationPath(originPaths);
        // lastOrderItemIds ends up holding the order items of the last layer that produced any,
        // and only those are linked to the end node; prevIds holds the items of the previous such
        // layer.
        List<String> lastOrderItemIds = new ArrayList<>();
        Set<String> prevIds = new HashSet<>();
        int index = 1;
        for (int i = 0; i < gradationPath.size(); i++) {
            Set<String> gradation = gradationPath.get(i);
            // Layer i's user tasks get index 1 + 2i, leaving the even index below for its
            // gateways: with two layers, the first layer's items get 1, the second's get 3 with
            // their gateways at 2, and the end node gets 4.
            index = 1 + i * 2;

            Set<String> curOrderItemIds = new HashSet<>();
            boolean haveTask = false;
            // Task ids with no entry in taskId_orderItemIds are skipped and produce no rows.
            for (String taskId : gradation) {
                if (taskId_orderItemIds.containsKey(taskId)) {
                    // The list is cleared before the layer adds its first order item, so after the
                    // loop it holds only the items of the most recent layer that had any.
                    if (!haveTask)
                        lastOrderItemIds.clear();
                    List<String> orderItemIds = taskId_orderItemIds.get(taskId);
                    // 当前为最后一个节点，在最后连接结束节点
                    lastOrderItemIds.addAll(orderItemIds);

                    for (String orderItemId : orderItemIds) {
                        curOrderItemIds.add(orderItemId);
                        haveTask = true;
                        OrchestratorTaskModel task = orderItemId_task.get(orderItemId);
                        // Dependencies are rewritten from task ids to order item ids before the
                        // row is saved; this throws if none of them map.
                        updateTaskDependencies(task, taskId_orderItemIds);
                        // 保存当前 OrchestratorTask
                        saveNewTask(task.getTaskName(), orderId, orderItemId,
                                ActivitiNode.Types.UserTask, task.getDescription(), index);
                        // 保存 OrchestratorTaskRelation
                        // 首次循环时上一个节点为开始节点，其他为ParallelGateway节点
                        if (prevIds.isEmpty()) {
                            // prevIds stays empty until the first layer with items has finished,
                            // so every item of that layer hangs directly off the start node
                            // without a gateway.
                            saveNewTaskRelation(startItem.getId(), orderItemId, orderId);
                            continue;
                        }
                        // 保存中间网关节点并连接节点
                        OrchestratorTask gatewayItem = saveNewTask(String.format("gateway_task_%s", index), orderId, null,
                                ActivitiNode.Types.ParallelGateway, "PARALLEL GATEWAY", index - 1);
                        // Each order item of a later layer gets its own gateway, one index below
                        // the item, and every item of the previous layer is joined to it; two
                        // items in one layer and three in the next give three gateways and six
                        // incoming relations. Gateways of the same layer share a name but each has
                        // a new UUID id.
                        prevIds.forEach(prevOrderItemId -> {
                            saveNewTaskRelation(prevOrderItemId, gatewayItem.getId(), orderId);
                        });
                        // 将网关节点和当前节点建立连接关系
                        saveNewTaskRelation(gatewayItem.getId(), orderItemId, orderId);
                    }
                }
            }
            // prevIds is swapped only when the layer produced items, so a layer with no mapped
            // tasks is bridged and the next layer's gateways connect back to the last layer that
            // had items.
            if (haveTask) {
                prevIds.clear();
                prevIds.addAll(curOrderItemIds);
            }
        }
        // The end node takes the index of the last loop pass plus one; with no layers index stays
        // 1 and the end node gets 2.
        OrchestratorTask endItem = saveNewTask("结束", orderId, null, ActivitiNode.Types.EndEvent, "END EVENT", index + 1);
        // Only the last layer's items feed the end node directly; earlier items reach it through
        // the gateways.
        lastOrderItemIds.forEach(orderItemId -> {
            saveNewTaskRelation(orderItemId, endItem.getId(), orderId);
        });
    }

    /**
     * Replaces the model's dependency task ids with the order item ids those tasks expanded to,
     * then writes them to this task's order items through OrderService. Ids absent from the map
     * are dropped, but if all of them are dropped the method throws rather than saving an empty
     * list. A task with no dependencies is left untouched.
     */
    private void updateTaskDependencies(OrchestratorTaskModel task, Map<String, List<String>> taskId_orderItemIds) {
        List<String> dependencies = task.getDependencies();
        if (CollectionUtils.isNotEmpty(dependencies)) {
            List<String> ids = new ArrayList<>();
            dependencies.stream().forEach(dependTaskId -> {
                if (taskId_orderItemIds.containsKey(dependTaskId)) {
                    ids.addAll(taskId_orderItemIds.get(dependTaskId));
                }
            });
            task.setDependencies(ids);
            if (CollectionUtils.isEmpty(ids))
                throw new RuntimeException("无法转换依赖项ID，请联系系统管理员！");

            // An empty list of the task's own order items skips the OrderService update, though
            // the model's dependencies have already been rewritten.
            List<String> orderItemIds = taskId_orderItemIds.get(task.getId());
            if (orderItemIds.size() == 0)
                return;
            orderService.updateOrderItemDependencies(taskId_orderItemIds.get(task.getId()), task.getDependencies());
        }
    }

    /**
     * 保存 TaskRelation
     *
     * @param source  source orderItemId
     * @param target  target orderItemId
     * @param orderId
     */
    public void saveNewTaskRelation(String source, String target, String orderId) {
        OrchestratorTaskRelation relation = new OrchestratorTaskRelation();
        relation.setId(UUIDUtil.newUUID());
        relation.setOrderId(orderId);
        relation.setSourceItemId(source);
        relation.setTargetItemId(target);
        relation.setCreateTime(System.currentTimeMillis());
        relation.setUpdateTime(System.currentTimeMillis());
        // 判断是否已经存在相同数据
        OrchestratorTaskRelationExample example = new OrchestratorTaskRelationExample();
        example.createCriteria().andSourceItemIdEqualTo(source).andTargetItemIdEqualTo(target);
        // Update first, insert only when no row matched; the match is on source and target alone,
        // not the order id, so a second call for the same edge updates the existing row instead of
        // adding another.
        if (orchestratorTaskRelationMapper.updateByExampleSelective(relation, example) == 0) {
            orchestratorTaskRelationMapper.insert(relation);
        }
    }

    /**
     * Upserts one task row. User tasks use the order item id as their row id, so saving the same
     * item again updates it, while start, end and gateway nodes get a fresh UUID on each call and
     * are inserted. The returned object carries the id that relations must reference.
     */
    public OrchestratorTask saveNewTask(String name, String orderId, String orderItemId, ActivitiNode.Types type, String description, int index) {
        OrchestratorTask item = new OrchestratorTask();
        // 开始、结束及网关节点的orderItemId为空
        item.setId(StringUtils.isNotBlank(orderItemId) ? orderItemId : UUIDUtil.newUUID());
        item.setName(name);
        item.setOrderId(orderId);
        item.setOrderItemId(orderItemId);
        item.setTimeout(0L);
        item.setType(type.name());
        item.setDescription(description);
        item.setCreateTime(System.currentTimeMillis());
        item.settIndex(index);
        // A zero update count means no row with this id exists yet, so the row is inserted.
        if (orchestratorTaskMapper.updateByPrimaryKey(item) == 0) {
            orchestratorTaskMapper.insert(item);
        }
        return item;
    }

    /**
     * [
     * {
     * "8f47a7105a1b4d80af5c87dd087e2bf9": 1,
     * "13350ada105145ba94f5d65d280948bf": 2,
     * "6f130bed77af4f4c8285f02a131dbc79": 3,
     * "357548c6948147cea1937116e0d3312b": 2
     * },
     * {
     * "8f47a7105a1b4d80af5c87dd087e2bf9": 1,
     * "13350ada105145ba94f5d65d280948bf": 2
     * }
     * ]
     *
     * @param originPaths
     * @return [
     * {
     * "1": [
     * "8f47a7105a1b4d80af5c87dd087e2bf9"
     * ],
     * "2": [
     * "13350ada105145ba94f5d65d280948bf",
     * "357548c6948147cea1937116e0d3312b"
     * ],
     * "3": [
     * "6f130bed77af4f4c8285f02a131dbc79"
     * ]
     * },
     * {
     * "1": [
     * "8f47a7105a1b4d80af5c87dd087e2bf9"
     * ],
     * "2": [
     * "13350ada105145ba94f5d65d280948bf"
     * ]
     * }
     * ]
     */
    public List<Map<Integer, List<String>>> getNewPath(List<Map<String, Integer>> originPaths) {
        // Groups each path map by layer number; the order of ids within a layer follows HashMap
        // iteration and is not fixed.
        List<Map<Integer, List<String>>> newPaths = new ArrayList<>();
        originPaths.stream().forEach(originPath -> {
            Map<Integer, List<String>> newPath = new HashMap<>();
            originPath.entrySet().forEach(entity -> {
                if (newPath.containsKey(entity.getValue())) {
                    newPath.get(entity.getValue()).add(entity.getKey());
                } else {
                    // The anonymous ArrayList subclass is a one-element mutable list, so later ids
                    // of the same layer can be appended to it.
                    newPath.put(entity.getValue(), new ArrayList<String>() {{
                        add(entity.getKey());
                    }});
                }
            });
            newPaths.add(newPath);
        });
        return newPaths;
    }

    /**
     * Merges all paths layer by layer: step k of every path goes into set k-1 of the result. For
     * paths {1:[a],2:[b,c]} and {1:[a],2:[d],3:[e]} the result is [{a},{b,c,d},{e}]. Counting
     * stops at a path's first missing step, so layers after a gap are not read.
     */
    public List<Set<String>> getGradationPath(List<Map<String, Integer>> paths) {
        List<Set<String>> gradationPath = new ArrayList<>();
        getNewPath(paths).stream().forEach(path -> {
            for (int taskStep = 1; path.containsKey(taskStep); taskStep++) {
                Set<String> curGradation;
                // 添加新的层级，为下一级整理子任务信息
                if (gradationPath.size() < taskStep) {
                    curGradation = new HashSet<>();
                    gradationPath.add(curGradation);
                } else
                    curGradation = gradationPath.get(taskStep - 1);
                curGradation.addAll(path.get(taskStep));
            }
        });
        return gradationPath;
    }

    /**
     * Validates the drawn graph and returns a single path map from task id to layer, with the
     * start node at layer 1. The tasks flagged start and end are found, the last flagged one
     * winning if several are, and renamed 开始 and 结束 on the caller's model objects, because only
     * the list itself is copied.
     */
    public List<Map<String, Integer>> getValidatedPaths(List<OrchestratorTaskModel> originTasks, List<OrchestratorTaskRelation> relations) {
        List<OrchestratorTaskModel> tasks = new ArrayList<>();
        tasks.addAll(originTasks);
        Set<String> childNodeIds = new HashSet<>();
        for (int i = 0; i < relations.size(); i++) {
            OrchestratorTaskRelation relation = relations.get(i);
            childNodeIds.add(relation.getTargetItemId());
        }
        String startId = null;
        String endId = null;
        Map<String, OrchestratorTaskModel> allNodes = new HashMap<>();
        Set<String> allTaskId = new HashSet<>();
        for (int i = 0; i < tasks.size(); i++) {
            OrchestratorTaskModel taskInfo = tasks.get(i);
            String taskId = taskInfo.getId();
            if (taskInfo.isStart()) {
                startId = taskId;
                taskInfo.setTaskName("开始");
            } else if (taskInfo.isEnd()) {
                endId = taskId;
                taskInfo.setTaskName("结束");
            }
            allNodes.put(taskId, taskInfo);
            allTaskId.add(taskId);
        }
        // Validate.notBlank throws when no task was flagged start or end, before any traversal.
        Validate.notBlank(startId, "startId");
        Validate.notBlank(endId, "endId");
        // Adjacency list from source id to target ids in relation order; duplicate relations keep
        // duplicate targets.
        Map<String, List<String>> relationMap = new HashMap<>();
        relations.stream().forEach(relation -> {
            if (relationMap.containsKey(relation.getSourceItemId()))
                relationMap.get(relation.getSourceItemId()).add(relation.getTargetItemId());
            else
                relationMap.put(relation.getSourceItemId(), new ArrayList<String>() {{
                    add(relation.getTargetItemId());
                }});
        });
        Map<String, Integer> path = new HashMap<>();
        String curId = startId;
        path.put(startId, 1);
        // Depth-first walk from the start node, numbering the following nodes 2, 3 and so on by
        // their distance along each branch.
        findNextNodes(allNodes, relationMap, path, curId, 2);
        // Reaching the end node is required here; other unreached nodes are caught later by
        // checkDependenceAndPath.
        if (!path.containsKey(endId)) {
            throw new RuntimeException("未找到结束节点，请检查连线数据！");
        }
        List<Map<String, Integer>> paths = new ArrayList<>();
        paths.add(path);
        // With a single path, the cross-path layer check in checkDependenceAndPath compares the
        // path with itself and cannot fail; the dependency and unreached-node checks still apply.
        checkDependenceAndPath(paths, allNodes);
        return paths;
    }

    /**
     * Gives every successor of curId the layer index and recurses with index + 1. A node reached
     * again at the same index is walked again without error, so diamond shapes pass; one reached
     * at a different index throws. Example: with start→A→B and start→B, B first gets 3 through A,
     * then 2 directly, so it throws; going round a cycle also raises the index and throws.
     */
    private void findNextNodes(Map<String, OrchestratorTaskModel> allNodes, Map<String, List<String>> relationMap,
                               Map<String, Integer> path, String curId, Integer index) {
        List<String> nextIds = relationMap.get(curId);
        if (CollectionUtils.isNotEmpty(nextIds)) {
            nextIds.forEach(nextId -> {
                if (path.containsKey(nextId) && !path.get(nextId).equals(index))
                    throw new RuntimeException(String.format("存在跨层任务，节点[%s]不能同时存在于不同层！", allNodes.get(nextId).getTaskName()));
                path.put(nextId, index);
                int nextIndex = index + 1;
                findNextNodes(allNodes, relationMap, path, nextId, nextIndex);
            });
        }
    }

    /**
     * 废弃
     *
     * @param originTasks
     * @return
     */
    @Deprecated
    public List<Map<String, Integer>> getValidatedPaths(List<OrchestratorTaskModel> originTasks) {
        // Reads edges from each task's nextTask list instead of relation rows. Every task not
        // named as some task's next task is a root and starts its own path at layer 1, so several
        // roots give several paths that are checked against each other.
        List<OrchestratorTaskModel> tasks = new ArrayList<>();
        tasks.addAll(originTasks);
        Set<String> childNodeIds = new HashSet<>();
        for (int i = 0; i < tasks.size(); i++) {
            OrchestratorTaskModel taskInfo = tasks.get(i);
            if (CollectionUtils.isNotEmpty(taskInfo.getNextTask())) {
                List<String> nextTasks = taskInfo.getNextTask();
                childNodeIds.addAll(nextTasks);
            }
        }
        Map<String, OrchestratorTaskModel> allNodes = new HashMap<>();
        Map<String, OrchestratorTaskModel> topNodes = new HashMap<>();
        Map<String, OrchestratorTaskModel> childNodes = new HashMap<>();
        for (int i = 0; i < tasks.size(); i++) {
            OrchestratorTaskModel taskInfo = tasks.get(i);
            String taskId = taskInfo.getId();
            allNodes.put(taskId, taskInfo);
            if (childNodeIds.contains(taskId)) {
                childNodes.put(taskId, taskInfo);
            } else {
                topNodes.put(taskId, taskInfo);
                // Removing a root from the copy and stepping i back keeps the loop from skipping
                // the element shifted into slot i.
                tasks.remove(i);
                i--;
            }
        }
        // If every task is some task's next task there is no root, which the message treats as a
        // cycle.
        if (topNodes.size() == 0) {
            throw new RuntimeException("无法获取根节点任务，请检查是否有环路！");
        }
        // key任务ID， value层级数
        List<Map<String, Integer>> paths = new ArrayList<>();
        topNodes.entrySet().forEach(entry -> {
            OrchestratorTaskModel taskInfo = entry.getValue();
            int index = 1;
            Map<String, Integer> path = new HashMap<>();
            path.put(entry.getKey(), index);
            findPath(path, allNodes, childNodes, taskInfo, index);
            paths.add(path);
        });
        checkDependenceAndPath(paths, allNodes);
        return paths;
    }

    /**
     * 废弃
     *
     * @param path
     * @param allNodes
     * @param childNodes
     * @param taskInfo
     * @param index
     */
    @Deprecated
    private void findPath(Map<String, Integer> path, Map<String, OrchestratorTaskModel> allNodes,
                          Map<String, OrchestratorTaskModel> childNodes, OrchestratorTaskModel taskInfo, int index) {
        // index is raised first, so the children of a layer-1 root get layer 2. A next id that is
        // not a known child throws, as does a node already placed at another layer.
        index++;
        if (CollectionUtils.isEmpty(taskInfo.getNextTask())) {
            return;
        }
        List<String> nextTaskIds = taskInfo.getNextTask();
        if (nextTaskIds.size() == 0) {
            // 表明当前位于最后一层
            return;
        }
        for (int i = 0; i < nextTaskIds.size(); i++) {
            String nexTaskId = nextTaskIds.get(i);
            if (!childNodes.containsKey(nexTaskId)) {
                throw new RuntimeException("未找到指定任务，请刷新页面重试，任务ID：" + nexTaskId);
            }
            if (path.containsKey(nexTaskId) && !path.get(nexTaskId).equals(index)) {
                throw new RuntimeException("任务存在跨层或环路，请修改！任务名：" + allNodes.get(nexTaskId).getTaskName());
            }
            path.put(nexTaskId, index);
            findPath(path, allNodes, childNodes, childNodes.get(nexTaskId), index);
        }
    }

    /**
     * Runs three checks over all paths and throws a RuntimeException with a readable message on
     * failure: each dependency of a task must appear in the same path on a smaller layer, a task
     * may not sit at different layers in two paths, and any node not reached by any path is
     * reported by name.
     */
    private void checkDependenceAndPath(List<Map<String, Integer>> paths, Map<String, OrchestratorTaskModel> allNodes) {
        Map<String, OrchestratorTaskModel> nodesNotInPath = new HashMap<>();
        nodesNotInPath.putAll(allNodes);
        Map<String, String> dependenceCheck = new HashMap<>();
        String checkApprovedKey = "true";
        paths.forEach(path -> {
            Set<Map.Entry<String, Integer>> entrySet = path.entrySet();
            entrySet.forEach(entry -> {
                OrchestratorTaskModel taskInfo = allNodes.get(entry.getKey());
                if (CollectionUtils.isNotEmpty(taskInfo.getDependencies())) {
                    List<String> dependencies = taskInfo.getDependencies();
                    for (int i = 0; i < dependencies.size(); i++) {
                        String dependence = dependencies.get(i);
                        // The key "taskId++dependencyId" names one dependency edge across all
                        // paths; its value is either "true" or the error message.
                        String dependenceCheckKey = String.format("%s++%s", entry.getKey(), dependence);
                        // 检查依赖于路中所有任务的上层
                        if (path.containsKey(dependence) && path.get(dependence) < entry.getValue()) {
                            dependenceCheck.put(dependenceCheckKey, checkApprovedKey);
                        } else {
                            // 如果已存在当前关系的检查，并且已经返回成功，则无需再次对其进行修改
                            if (dependenceCheck.containsKey(dependenceCheckKey) && checkApprovedKey.equals(dependenceCheck.get(dependenceCheckKey)))
                                continue;
                            dependenceCheck.put(dependenceCheckKey, String.format("任务 %s 依赖于任务 %s ，请修改任务关系！",
                                    taskInfo.getTaskName(), allNodes.get(dependence).getTaskName()));
                        }
                    }
                }
                // 从所有的节点信息里删除已在路径中的节点，用以检查是否有环路
                nodesNotInPath.remove(entry.getKey());
                // Checks every path, the current one included, for this task at a different layer.
                paths.forEach(checkPath -> {
                    if (checkPath.containsKey(entry.getKey()) && !checkPath.get(entry.getKey()).equals(entry.getValue()))
                        throw new RuntimeException("存在跨层任务，请修改！");
                });
            });
        });
        // 依赖性检查
        dependenceCheck.values().forEach(checkStr -> {
            // Messages are thrown only after all paths were scanned, so an edge that failed in one
            // path but passed in another is accepted.
            if (!checkApprovedKey.equals(checkStr))
                throw new RuntimeException(checkStr);
        });
        // 检查是否有环路
        if (nodesNotInPath.size() > 0) {
            // Nodes left here were never reached from the start or from a root, such as tasks on a
            // cycle or cut off from the graph.
            Collection<OrchestratorTaskModel> values = nodesNotInPath.values();
            List<String> taskNames = values.stream().map(task -> task.getTaskName()).collect(Collectors.toList());
            throw new RuntimeException("存在环路任务，请检查以下任务的关联关系：" + StringUtils.join(taskNames, ","));
        }
    }

    /**
     * Rebuilds an order's runtime job graph from its stored OrchestratorTask rows. All existing
     * jobs, job relations and workflow rows of the order are deleted first, so this is a full
     * replace. Each start, end and gateway task then gets one job, and each order item gets one
     * job per data entry. Every key of orderItemId_data needs a task row saved by
     * saveProductItemPaths, or the call throws.
     */
    public void saveWorkJobs(String orderId, Map<String, List<OrchestrateTaskData>> orderItemId_data, String processId) {
        // 删除orchestrator_work_job
        OrchestrateWorkJobExample e1 = new OrchestrateWorkJobExample();
        e1.createCriteria().andOrderIdEqualTo(orderId);
        orchestrateWorkJobMapper.deleteByExample(e1);
        // 删除orchestrator_work_job_relation
        OrchestrateWorkJobRelationExample e2 = new OrchestrateWorkJobRelationExample();
        e2.createCriteria().andOrderIdEqualTo(orderId);
        orchestrateWorkJobRelationMapper.deleteByExample(e2);
        // 删除orchestrator_workflow
        OrchestrateWorkflowExample e3 = new OrchestrateWorkflowExample();
        e3.createCriteria().andOrderIdEqualTo(orderId);
        orchestrateWorkflowMapper.deleteByExample(e3);

        // Maps each order item to its task's incoming and outgoing task ids, read from the task
        // relation rows.
        Map<String, OrchestrateJobRelationDTO> orderItemId_jobRelation = getTaskIdByOrderItemId(orderId, new ArrayList<String>(orderItemId_data.keySet()));
        // Structural jobs are created once per call and keyed by task id, so all user jobs wired
        // to the same gateway share that gateway job.
        Map<String, OrchestrateWorkJob> taskId_jobs = getAndGenerateJobAndRelation(orderId, processId);
        orderItemId_data.entrySet().forEach(stringListEntry -> {
            String orderItemId = stringListEntry.getKey();
            List<OrchestrateTaskData> dataList = stringListEntry.getValue();
            OrchestrateJobRelationDTO jobRelationDTO = orderItemId_jobRelation.get(orderItemId);
            if (jobRelationDTO == null) {
                throw new RuntimeException("获取任务详情失败！");
            }
            // An item with several data entries becomes several parallel jobs, each linked to the
            // same previous and next jobs. Neighbours are looked up only among the structural
            // jobs, so every neighbour task must be a start, end or parallel-gateway task, as
            // saveProductItemPaths produces.
            for (int i = 0; i < dataList.size(); i++) {
                OrchestrateTaskData data = dataList.get(i);
                OrchestrateWorkJob job = saveJob(jobRelationDTO, data.getData(), orderId, orderItemId, processId, i, dataList.size());
                jobRelationDTO.getPrevTaskIds().forEach(prevTaskId -> {
                    saveJobRelation(taskId_jobs.get(prevTaskId), job, orderId, orderItemId);
                });
                jobRelationDTO.getNextTaskIds().forEach(nexTaskId -> {
                    saveJobRelation(job, taskId_jobs.get(nexTaskId), orderId, orderItemId);
                });
            }
        });
    }

    /**
     * Inserts one pending user job. With count 1 the name is the task name; with count 3 the jobs
     * are named name1, name2 and name3, since index + 1 is appended. The node id "JOB_" plus the
     * job's UUID becomes the BPMN element id and the endpoint stored in job relations.
     */
    public OrchestrateWorkJob saveJob(OrchestrateJobRelationDTO jobRelationDTO, String data, String orderId, String orderItemId, String processId, int index, int count) {
        OrchestrateWorkJob job = new OrchestrateWorkJob();
        job.setId(UUIDUtil.newUUID());
        job.setName(jobRelationDTO.getName() + (count <= 1 ? "" : index + 1));
        job.setNodeId("JOB_" + job.getId());
        job.setType(jobRelationDTO.getType());
        job.setTaskId(jobRelationDTO.getTaskId());
        job.setOrderId(orderId);
        job.setOrderItemId(orderItemId);
        job.setStatus(ActivitiNode.Status.Pending.name());
        job.setCreateTime(System.currentTimeMillis());
        job.setData(data);
        job.setProcessId(processId);
        job.settIndex(getTaskIndex(orderItemId));
        orchestrateWorkJobMapper.insert(job);

        return job;
    }

    /**
     * Returns the layer index of the first task row found for the order item, or 0 if there is
     * none; the query is not limited to one order.
     */
    private int getTaskIndex(String orderItemId) {
        OrchestratorTaskExample example = new OrchestratorTaskExample();
        example.createCriteria().andOrderItemIdEqualTo(orderItemId);
        List<OrchestratorTask> tasks = orchestratorTaskMapper.selectByExample(example);
        if (tasks.size() > 0)
            return tasks.get(0).gettIndex();
        return 0;
    }

    /**
     * Stores a directed edge between the two jobs' node ids and types; both jobs must be non-null.
     * Each call inserts a new row with no duplicate check.
     */
    public OrchestrateWorkJobRelation saveJobRelation(OrchestrateWorkJob sourceJob, OrchestrateWorkJob targetJob, String orderId, String orderItemId) {
        OrchestrateWorkJobRelation relation = new OrchestrateWorkJobRelation();
        relation.setId("relation_" + UUIDUtil.newUUID());
        relation.setCreateTime(System.currentTimeMillis());
        relation.setOrderId(orderId);
        relation.setOrderItemId(orderItemId);
        relation.setSourceItemId(sourceJob.getNodeId());
        relation.setSourceNodeType(sourceJob.getType());
        relation.setTargetItemId(targetJob.getNodeId());
        relation.setTargetNodeType(targetJob.getType());
        relation.setUpdateTime(System.currentTimeMillis());
        orchestrateWorkJobRelationMapper.insert(relation);
        return relation;
    }

    /**
     * Creates one pending job for each start, end and parallel-gateway task of the order, copying
     * its type and layer index and naming it after the task id. Their node ids use the prefix
     * "JOB__" with two underscores. The returned map is keyed by task id for wiring user jobs.
     */
    private Map<String, OrchestrateWorkJob> getAndGenerateJobAndRelation(String orderId, String processId) {
        OrchestratorTaskExample taskExample = new OrchestratorTaskExample();
        taskExample.createCriteria().andOrderIdEqualTo(orderId).andTypeIn(new ArrayList<String>() {{
            add(ActivitiNode.Types.StartEvent.name());
            add(ActivitiNode.Types.EndEvent.name());
            add(ActivitiNode.Types.ParallelGateway.name());
        }});
        List<OrchestratorTask> tasks = orchestratorTaskMapper.selectByExample(taskExample);
        Map<String, OrchestrateWorkJob> taskId_jobs = new HashMap<>();
        tasks.forEach(orchestratorTask -> {
            OrchestrateWorkJob job = new OrchestrateWorkJob();
            job.setId(UUIDUtil.newUUID());
            job.setName(orchestratorTask.getId());
            job.setNodeId("JOB__" + job.getId());
            job.setType(orchestratorTask.getType());
            job.setTaskId(orchestratorTask.getId());
            job.setOrderId(orderId);
            job.setOrderItemId(orchestratorTask.getOrderItemId());
            job.setStatus(ActivitiNode.Status.Pending.name());
            job.setCreateTime(System.currentTimeMillis());
            job.setProcessId(processId);
            job.settIndex(orchestratorTask.gettIndex());
            orchestrateWorkJobMapper.insert(job);
            taskId_jobs.put(orchestratorTask.getId(), job);
        });

        return taskId_jobs;
    }

    /**
     * For each task of the order whose order item is in orderItemIds, collects the sources of
     * relations pointing at it as prevTaskIds and the targets of relations leaving it as
     * nextTaskIds, with two queries per task. Items without a task row are absent from the map,
     * which saveWorkJobs reports as an error.
     */
    private Map<String, OrchestrateJobRelationDTO> getTaskIdByOrderItemId(String orderId, List<String> orderItemIds) {
        Map<String, OrchestrateJobRelationDTO> orderItemId_jobRelation = new HashMap<>();
        OrchestratorTaskExample taskExample = new OrchestratorTaskExample();
        taskExample.createCriteria().andOrderIdEqualTo(orderId).andOrderItemIdIn(orderItemIds);
        List<OrchestratorTask> tasks = orchestratorTaskMapper.selectByExample(taskExample);
        tasks.forEach(task -> {
            OrchestratorTaskRelationExample sourceExample = new OrchestratorTaskRelationExample();
            sourceExample.createCriteria().andOrderIdEqualTo(orderId).andTargetItemIdEqualTo(task.getId());
            List<OrchestratorTaskRelation> sourceTaskRelations = orchestratorTaskRelationMapper.selectByExample(sourceExample);

            OrchestratorTaskRelationExample targetExample = new OrchestratorTaskRelationExample();
            targetExample.createCriteria().andOrderIdEqualTo(orderId).andSourceItemIdEqualTo(task.getId());
            List<OrchestratorTaskRelation> targetTaskRelations = orchestratorTaskRelationMapper.selectByExample(targetExample);
            OrchestrateJobRelationDTO jobRelationDTO = new OrchestrateJobRelationDTO();
            jobRelationDTO.setPrevTaskIds(sourceTaskRelations.stream().map(OrchestratorTaskRelation::getSourceItemId).collect(Collectors.toList()));
            jobRelationDTO.setNextTaskIds(targetTaskRelations.stream().map(OrchestratorTaskRelation::getTargetItemId).collect(Collectors.toList()));
            jobRelationDTO.setOrderItemId(task.getOrderItemId());
            jobRelationDTO.setTaskId(task.getId());
            jobRelationDTO.setName(task.getName());
            jobRelationDTO.setType(task.getType());
            orderItemId_jobRelation.put(task.getOrderItemId(), jobRelationDTO);
        });
        return orderItemId_jobRelation;
    }

    /**
     * Builds and deploys the process through dynamicCreatBpmn, then stores the resulting XML as a
     * new PENDING workflow row. saveWorkJobs must have run first, since the process is built from
     * the order's jobs and job relations.
     */
    public String generateAndSaveBpmnFile(String orderId, String bmpnProcessId, String processName) {
        String bpmnStr = dynamicCreatBpmn(orderId, bmpnProcessId, processName);
        // 保存到工作流表中
        OrchestrateWorkflow workflow = new OrchestrateWorkflow();
        workflow.setBpmnData(bpmnStr);
        workflow.setId(UUIDUtil.newUUID());
        workflow.setOrderId(orderId);
        workflow.setStatus(ActivitiNode.WorkflowStatus.PENDING.toString());
        workflow.setProcessId(bmpnProcessId);
        orchestrateWorkflowMapper.insert(workflow);
        return bpmnStr;
    }

    /**
     * updateByExampleSelective writes only the non-null processId, so every workflow row and every
     * job of the order gets the new process id while their other columns stay as they are.
     */
    public void setProcessModelId(String orderId, String processId) {
        OrchestrateWorkflowExample example = new OrchestrateWorkflowExample();
        example.createCriteria().andOrderIdEqualTo(orderId);
        OrchestrateWorkflow orchestrateWorkflow = new OrchestrateWorkflow();
        orchestrateWorkflow.setProcessId(processId);
        orchestrateWorkflowMapper.updateByExampleSelective(orchestrateWorkflow, example);

        OrchestrateWorkJobExample workJobExample = new OrchestrateWorkJobExample();
        workJobExample.createCriteria().andOrderIdEqualTo(orderId);
        OrchestrateWorkJob workJob = new OrchestrateWorkJob();
        workJob.setProcessId(processId);
        orchestrateWorkJobMapper.updateByExampleSelective(workJob, workJobExample);
    }

    /**
     * Builds a BPMN model from the order's jobs and job relations, deploys it, then reads the XML
     * back from the deployment. Job types are matched by enum name and jobs of any other type are
     * skipped. Every relation becomes a sequence flow between node ids, so both ends must be among
     * the added elements. Each call creates a new deployment in the repository.
     */
    public String dynamicCreatBpmn(String orderId, String processId, String processName) {
        BpmnModel model = new BpmnModel();
        org.activiti.bpmn.model.Process process = new org.activiti.bpmn.model.Process();
        process.setId(processId);
        process.setName(processName);
        OrchestrateWorkJobExample orchestrateWorkJobExample = new OrchestrateWorkJobExample();
        orchestrateWorkJobExample.createCriteria().andOrderIdEqualTo(orderId);
        List<OrchestrateWorkJob> orchestrateWorkJobList = orchestrateWorkJobMapper.selectByExampleWithBLOBs(orchestrateWorkJobExample);
        if (CollectionUtils.isNotEmpty(orchestrateWorkJobList)) {
            for (OrchestrateWorkJob orchestrateWorkJob : orchestrateWorkJobList) {
                if (ActivitiNode.Types.StartEvent.toString().equals(orchestrateWorkJob.getType())) {
                    process.addFlowElement(createStartEvent(orchestrateWorkJob.getNodeId()));
                } else if (ActivitiNode.Types.UserTask.toString().equals(orchestrateWorkJob.getType())) {
                    process.addFlowElement(createUserTask(orchestrateWorkJob.getNodeId(), orchestrateWorkJob.getName(), orchestrateWorkJob.getData()));
                } else if (ActivitiNode.Types.InclusiveGateway.toString().equals(orchestrateWorkJob.getType())) {
                    process.addFlowElement(createInclusiveGateway(orchestrateWorkJob.getType()));
                } else if (ActivitiNode.Types.ParallelGateway.toString().equals(orchestrateWorkJob.getType())) {
                    process.addFlowElement(createParallelGateway(orchestrateWorkJob.getNodeId()));
                } else if (ActivitiNode.Types.EndEvent.toString().equals(orchestrateWorkJob.getType())) {
                    process.addFlowElement(createEndEvent(orchestrateWorkJob.getNodeId()));
                }
            }
        }
        OrchestrateWorkJobRelationExample relationExample = new OrchestrateWorkJobRelationExample();
        relationExample.createCriteria().andOrderIdEqualTo(orderId);
        List<OrchestrateWorkJobRelation> orchestrateWorkJobRelationList = orchestrateWorkJobRelationMapper.selectByExample(relationExample);
        for (OrchestrateWorkJobRelation orchestrateWorkJobRelation : orchestrateWorkJobRelationList) {
            process.addFlowElement(createSequenceFlow(orchestrateWorkJobRelation.getSourceItemId(), orchestrateWorkJobRelation.getTargetItemId()));
        }
        model.addProcess(process);
        // Activiti converts the model to XML on deployment under the resource name
        // "dynamic-model.bpmn", and the same name is used to read it back.
        Deployment deployment = repositoryService.createDeployment()
                .addBpmnModel("dynamic-model.bpmn", model).name("Dynamic process deployment")
                .deploy();
        InputStream processBpmn = repositoryService.getResourceAsStream(deployment.getId(), "dynamic-model.bpmn");
        // Reading uses the platform default charset and joins lines with the system line
        // separator.
        return new BufferedReader(new InputStreamReader(processBpmn)).lines().collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Each user task gets no assignee and one class-type task listener on every event ("all"),
     * with the job's data string injected into the listener's "data" field.
     */
    private UserTask createUserTask(String id, String name, String data) {
        UserTask userTask = new UserTask();
        userTask.setName(name);
        userTask.setId(id);
        userTask.setAssignee(null);
        List<ActivitiListener> taskListeners = new ArrayList<>();
        ActivitiListener activitiListener = new ActivitiListener();
        List<FieldExtension> fieldExtensions = new ArrayList<>();
        FieldExtension fieldExtension = new FieldExtension();
        fieldExtension.setFieldName("data");
        fieldExtension.setStringValue(data);
        fieldExtensions.add(fieldExtension);
        activitiListener.setFieldExtensions(fieldExtensions);
        activitiListener.setEvent("all");
        activitiListener.setImplementation("com.bralelor.orche.service.biz.imple.TaskListenerImpl");
        activitiListener.setImplementationType("class");
        taskListeners.add(activitiListener);
        userTask.setTaskListeners(taskListeners);
        return userTask;
    }

    /**
     * Builds a service task whose implementation is the delegate-expression string set here,
     * carrying the given custom properties.
     */
    private FlowElement createServiceTask(String id, String name, List<CustomProperty> customProperties) {
        ServiceTask stask = new ServiceTask();
        stask.setId(id);
        String implementationType = ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION;
        stask.setImplementationType(implementationType);
        stask.setName(name);
        stask.setImplementation("OsPatchExecutionDelegate");
        stask.setCustomProperties(customProperties);
        return stask;
    }

    private StartEvent createStartEvent(String startId) {
        StartEvent startEvent = new StartEvent();
        startEvent.setId(startId);
        return startEvent;
    }

    private EndEvent createEndEvent(String endId) {
        EndEvent endEvent = new EndEvent();
        endEvent.setId(endId);
        return endEvent;
    }

    private InclusiveGateway createInclusiveGateway(String id) {
        InclusiveGateway inclusiveGateway = new InclusiveGateway();
        inclusiveGateway.setId(id);
        return inclusiveGateway;
    }

    private ParallelGateway createParallelGateway(String id) {
        ParallelGateway parallelGateway = new ParallelGateway();
        parallelGateway.setId(id);
        return parallelGateway;
    }

    /**
     * Sequence flows get only source and target references, with no id or condition.
     */
    private SequenceFlow createSequenceFlow(String from, String to) {
        SequenceFlow flow = new SequenceFlow();
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        return flow;
    }

    /**
     * 返回工作流程图信息
     *
     * @param orderId
     * @return
     */
    public FlowChartDTO getFlowChartDtoByOrderId(String orderId) {
        // Returns the order's jobs, relations and a layout for drawing them. With no jobs only the
        // empty task list is set, and relations and layout fields stay unset. Nodes are grouped by
        // layer index: levels counts distinct layers, levelMap lists nodes per layer in query
        // order, and xIndex is a node's 0-based position inside its layer.
        FlowChartDTO dto = new FlowChartDTO();
        OrchestrateWorkJobExample taskExample = new OrchestrateWorkJobExample();
        taskExample.createCriteria().andOrderIdEqualTo(orderId);
        List<OrchestrateWorkJob> tasks = orchestrateWorkJobMapper.selectByExampleWithBLOBs(taskExample);
        dto.setTasks(tasks);
        if (tasks.size() < 1) {
            return dto;
        }
        OrchestrateWorkJobRelationExample relationExample = new OrchestrateWorkJobRelationExample();
        relationExample.createCriteria().andOrderIdEqualTo(orderId);
        List<OrchestrateWorkJobRelation> relations = orchestrateWorkJobRelationMapper.selectByExample(relationExample);
        dto.setRelations(relations);
        Map<String, List<OrchestrateTaskLog>> logMap = new HashMap<>();

        JSONArray nodes = new JSONArray();
        //所有层级的任务数量
        Map<Integer, Integer> tIndexMap = new HashMap<>();
        //所有的任务节点
        MultiValueMap<Integer, JSONObject> levelMap = new LinkedMultiValueMap();
        //一共几层
        AtomicInteger levels = new AtomicInteger();

        tasks.forEach((taskNode) -> {
            // Overwriting the id with the node id also changes the objects already placed in dto
            // by setTasks, so tasks and relations both refer to nodes by node id.
            taskNode.setId(taskNode.getNodeId());
            // Round-tripping through JSON gives a mutable map of the job's fields; the stored data
            // string is then parsed and replaces the raw string under "data".
            JSONObject nodeData = JSONObject.parseObject(JSONObject.toJSONString(taskNode));
            JSONObject data = JSON.parseObject(taskNode.getData());
            nodeData.put("data", data);
            if (StringUtils.equals(taskNode.getType(), "StartEvent")) {
                nodeData.put("tplId", "start");
                nodeData.put("start", true);
                nodeData.put("name", "开始");
            }
            if (StringUtils.equals(taskNode.getType(), "EndEvent")) {
                nodeData.put("tplId", "end");
                nodeData.put("end", true);
                nodeData.put("name", "结束");
            }
            //获取日志数据
            List<OrchestrateTaskLog> logs = orchestrateTaskLogService.getLogsByNodeId(taskNode.getNodeId());
            if (logs != null) {
                nodeData.put("logs", logs);
            }
            //获取Job信息
            OrchestrateWorkJob job = orchestrateWorkFlowService.getJobByNodeId(taskNode.getNodeId());
            if (job != null) {
                nodeData.put("job", job);
            }
            nodes.add(nodeData);

            // A layer index not seen before raises levels by one.
            if (!tIndexMap.containsKey(taskNode.gettIndex())) {
                levels.getAndIncrement();
            }
            // The first node of a layer stores 0 and each later one increments it, so three nodes
            // at layer 3 get xIndex 0, 1 and 2, and the map ends holding 2, the highest position
            // rather than the count.
            tIndexMap.compute(taskNode.gettIndex(), (k, v) -> {
                if (v != null)
                    v++;
                return v == null ? 0 : v;
            });
            levelMap.add(taskNode.gettIndex(), nodeData);
            nodeData.put("xIndex", tIndexMap.get(taskNode.gettIndex()));
        });

        // logMap is not filled here, so it is returned empty.
        dto.setLogMap(logMap);
        dto.setNodes(nodes);
        dto.setLevelIndexMap(tIndexMap);
        dto.setLevelMap(levelMap);
        dto.setLevels(levels.get());
        return dto;
    }
}
