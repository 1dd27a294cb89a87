/*
 * Exercises orchestrated cluster orders from end to end: the service catalogue per product type,
 * building a cluster product from a task graph, applying for it as a user, approving it, and
 * following the run until the order is finished. A cluster product carries its tasks as a JSON
 * list in launchConfiguration and the edges between them under relations in extendData, and the
 * apply request sends that same pair again. After approval the test calls
 * resourceService.handleOrders and then polls the database with awaitLong until the workflow and
 * the final order status appear. The last test calls OrchestrateWorkFlowService directly to see
 * how a finished flow that names an unknown order item sets the order status.
 */
package com.bralelor.vm.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.service.OrchestrateWorkFlowService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster (orchestrated) orders, the orchestration service catalogue, following an orchestrated order (flow chart,
 * node logs), and the automatic job OrchestrateLogSyncJob against the orchestrator
 * stand-in at /stub/orchestrator/.
 */
class ClusterOrderTest extends OrderTestSupport {
    /**
     * Injected so that a test can feed orchestrator results straight in without running a
     * workflow.
     */
    @Autowired
    private OrchestrateWorkFlowService orchestrateWorkFlowService;

    @Test
    void serviceCatalogueListsTheServicesOfAProductType() throws Exception {
        // Each catalogue entry holds a services array, and serviceIds flattens these into their
        // serviceId values.
        List<String> day2Services = serviceIds(JSON.parseArray(getAsAdmin("/orchestrator/get/services/DAY2")));
        assertTrue(day2Services.containsAll(List.of("vm_update", "disk_update", "vm_start", "vm_stop", "ops_script")), day2Services.toString());
        // vm_create belongs to CLUSTER and vm_update to DAY2, so each list is also checked to
        // leave out the other type's service.
        assertFalse(day2Services.contains("vm_create"));
        List<String> clusterServices = serviceIds(JSON.parseArray(getAsAdmin("/orchestrator/get/services/CLUSTER")));
        assertTrue(clusterServices.containsAll(List.of("vm_create", "execute_script")), clusterServices.toString());
        assertFalse(clusterServices.contains("vm_update"));
    }

    @Test
    void clusterOrderIsOrchestratedAndItsFlowAndNodeLogsCanBeFollowed() throws Exception {
        // Called first because productId and user, used below, come from the ordering set-up.
        setUpOrdering();
        String vmName = unique("node");
        // Two VM names, ending in a and b, match the task count of 2 below.
        List<String> vmNames = List.of(vmName + "a", vmName + "b");
        JSONObject standard = JSON.parseObject(getAsAdmin("/product/get/" + productId));
        // The standard product's form is rewritten with both VM names and the host names
        // node1,node2, then carried inside the task as currentProduct.
        standard.put("launchConfiguration", form(null, String.join(",", vmNames), "node1,node2").toJSONString());
        // There are three tasks: a start marker, one vm_create task for the web role with count 2,
        // and an end marker. The relations refer to them by the ids s, t1 and e.
        List<Object> tasks = List.of(Map.of("id", "s", "taskName", "start", "start", true), Map.of("id", "t1", "taskName", "web servers",
                "serviceId", "vm_create", "roleName", "web", "count", 2, "productId", productId, "currentProduct", standard), Map.of("id", "e", "taskName", "end", "end", true));
        // The relations chain s to t1 and t1 to e, and vm_middleware is left empty.
        String extendData = JSON.toJSONString(Map.of("vm_middleware", "", "relations", List.of(Map.of("sourceItemId", "s", "targetItemId", "t1"),
                Map.of("sourceItemId", "t1", "targetItemId", "e"))));
        String clusterProductId = JSON.parseObject(postAsAdmin("/product/add", Map.of("name", unique("cluster"), "platform", PLATFORM, "type", "CLUSTER",
                "launchConfiguration", JSON.toJSONString(tasks), "extendData", extendData))).getString("id");
        getAsAdmin("/product/enable/" + clusterProductId);

        // The apply request repeats the tasks and relations in its product field, with startTime
        // set to 0.
        String orderId = JSON.parseObject(postAs(user, "/order/cluster/apply", Map.of("productId", clusterProductId, "clusterName", "shop", "startTime", 0,
                "product", Map.of("id", clusterProductId, "launchConfiguration", JSON.toJSONString(tasks), "extendData", extendData)))).getString("id");

        assertEquals("CLUSTER", one("select type from `order` where id = ?", orderId));
        assertEquals("UNCHECKED", orderStatus(orderId));
        // The order holds a single order item, the one for the VM task.
        String itemId = itemId(orderId);
        assertEquals("vm_create", one("select order_item_type from order_item where id = ?", itemId));
        // There is one check row per VM name, sorted so that the order matches vmNames.
        assertEquals(vmNames, jdbcTemplate.queryForList("select vm_name from vm_order_check where order_item_id = ? order by vm_name", String.class, itemId));
        // the task graph: start → the VM task → end
        assertEquals(List.of("StartEvent", "UserTask", "EndEvent"), jdbcTemplate.queryForList("select type from orchestrator_task where order_id = ? order by t_index", String.class, orderId));
        // The VM task has exactly one edge in, from start, and exactly one edge out, to end.
        assertEquals(1, count("select count(*) from orchestrator_task_relation where order_id = ? and target_item_id = ?", orderId, itemId));
        assertEquals(1, count("select count(*) from orchestrator_task_relation where order_id = ? and source_item_id = ?", orderId, itemId));
        assertEquals("vm_cluster", one("select model_id from flow_process where business_key = ?", orderId));

        // The order is approved with an empty JSON array, and then handleOrders is called
        // directly. The deployed workflow is awaited rather than read at once.
        approve(orderId, new JSONArray());
        resourceService.handleOrders();
        awaitLong("the orchestrated process deployed", () -> count("select count(*) from orchestrate_workflow where order_id = ?", orderId) == 1);
        // one create task per VM, side by side in the VM task's layer
        List<Map<String, Object>> jobs = jdbcTemplate.queryForList("select * from orchestrate_work_job where order_id = ? and type = 'UserTask' order by name", orderId);
        // A count of 2 on one task yields two jobs, sorted by name so that jobs.get(0) picks the
        // same job on every run.
        assertEquals(2, jobs.size());
        Map<String, Object> job = jobs.get(0);
        // Each job's data JSON carries createResource.vmName, and once sorted these must equal
        // both requested names.
        assertEquals(vmNames, jobs.stream().map(j -> JSON.parseObject((String) j.get("data")).getJSONObject("createResource").getString("vmName")).sorted().toList());
        JSONObject data = JSON.parseObject((String) job.get("data"));
        assertEquals("cloudVmCreate", data.getString("executeType"));
        assertEquals("web", data.getString("roleName"));
        // the orchestrator's process runs; the log job follows it to its end
        awaitLong("the orchestrated order finished", () -> "FINISHED".equals(orderStatus(orderId)));
        Map<String, Object> workflow = jdbcTemplate.queryForMap("select * from orchestrate_workflow where order_id = ?", orderId);
        assertEquals("SUCCESS", workflow.get("status"));
        // The job's process_id must match the workflow's, which ties the job to that run.
        assertEquals(workflow.get("process_id"), one("select process_id from orchestrate_work_job where id = ?", job.get("id")));
        assertEquals("SUCCESS", one("select status from orchestrate_work_job where id = ?", job.get("id")));

        String nodeId = (String) job.get("node_id");
        JSONObject flow = JSON.parseObject(getAs(user, "/orchestrator/get/flow/" + orderId));
        // The flow has four nodes (start, two VM jobs, end) and four edges (start to each job,
        // each job to end), laid out in three levels.
        assertEquals(4, flow.getJSONArray("nodes").size());
        assertEquals(4, flow.getJSONArray("relations").size());
        assertEquals(3, flow.getIntValue("levels"));
        JSONObject node = flow.getJSONArray("nodes").stream().map(o -> (JSONObject) o).filter(n -> nodeId.equals(n.getString("id"))).findFirst().orElseThrow();
        // Each job node carries two log entries, and the node log query below shows they are START
        // and END.
        assertEquals(2, node.getJSONArray("logs").size());
        assertEquals(data, node.getJSONObject("data"));
        // The two UserTask nodes share the middle level, at xIndex 0 and 1.
        assertEquals(List.of(0, 1), flow.getJSONArray("nodes").stream().map(o -> (JSONObject) o).filter(n -> "UserTask".equals(n.getString("type")))
                .map(n -> n.getInteger("xIndex")).sorted().toList());
        // The order logs list only the two job nodes, each with its two entries.
        JSONArray orderLogs = JSON.parseArray(getAs(user, "/orchestrator/get/logs/" + orderId));
        assertEquals(2, orderLogs.size());
        assertTrue(orderLogs.stream().allMatch(o -> ((JSONObject) o).getJSONArray("logs").size() == 2), orderLogs.toJSONString());
        // Sorting the statuses in reverse alphabetical order puts START before END, whatever order
        // the endpoint returns them in.
        assertEquals(List.of("START", "END"), JSON.parseArray(getAs(user, "/orchestrator/get/logs/node/" + nodeId)).stream()
                .map(o -> ((JSONObject) o).getString("status")).sorted((a, b) -> b.compareTo(a)).toList());
    }

    @Test
    void everyTaskOfTheLastLayerLeadsToTheEnd() throws Exception {
        setUpOrdering();
        // The lists are mutable because the loop below adds one task and two relations per role.
        List<Object> tasks = new ArrayList<>(List.of(Map.of("id", "s", "taskName", "start", "start", true), Map.of("id", "e", "taskName", "end", "end", true)));
        List<Object> relations = new ArrayList<>();
        // Builds two vm_create tasks, web and db, each linked from start and to end, so the last
        // layer before the end holds two tasks.
        for (String role : List.of("web", "db")) {
            JSONObject standard = JSON.parseObject(getAsAdmin("/product/get/" + productId));
            standard.put("launchConfiguration", form(null, unique(role), role).toJSONString());
            // Each role gets count 1 and its own form, with a VM name built from unique(role) and
            // the role as host name.
            tasks.add(Map.of("id", role, "taskName", role, "serviceId", "vm_create", "roleName", role, "count", 1, "productId", productId, "currentProduct", standard));
            relations.add(Map.of("sourceItemId", "s", "targetItemId", role));
            relations.add(Map.of("sourceItemId", role, "targetItemId", "e"));
        }
        String extendData = JSON.toJSONString(Map.of("vm_middleware", "", "relations", relations));
        String clusterProductId = JSON.parseObject(postAsAdmin("/product/add", Map.of("name", unique("cluster"), "platform", PLATFORM, "type", "CLUSTER",
                "launchConfiguration", JSON.toJSONString(tasks), "extendData", extendData))).getString("id");
        getAsAdmin("/product/enable/" + clusterProductId);

        String orderId = JSON.parseObject(postAs(user, "/order/cluster/apply", Map.of("productId", clusterProductId, "clusterName", "shop", "startTime", 0,
                "product", Map.of("id", clusterProductId, "launchConfiguration", JSON.toJSONString(tasks), "extendData", extendData)))).getString("id");
        // The end node is looked up by its type, and both last-layer tasks must have an edge
        // pointing to it.
        String end = one("select id from orchestrator_task where order_id = ? and type = 'EndEvent'", orderId);
        assertEquals(2, count("select count(*) from orchestrator_task_relation where order_id = ? and target_item_id = ?", orderId, end));
    }

    /**
     * Flattens every entry's services array into one list of serviceId strings, keeping the
     * catalogue order.
     */
    private static List<String> serviceIds(JSONArray resources) {
        return resources.stream().flatMap(r -> ((JSONObject) r).getJSONArray("services").stream())
                .map(s -> ((JSONObject) s).getString("serviceId")).toList();
    }

    /** A finished flow whose created servers can't be stored leaves the order in error, not finished. */
    @Test
    void anOrderWhoseCreatedServersCannotBeStoredEndsInError() throws Exception {
        // The order row is inserted directly with status FINISHED and a clusterName in
        // extend_data, so no workflow has to run.
        String orderId = unique("order");
        jdbcTemplate.update("insert into `order` (id, status, workspace_id, extend_data) values (?, 'FINISHED', 'default-workspace', ?)",
                orderId, JSON.toJSONString(Map.of("clusterName", unique("shop"))));
        // the order item the orchestrator reports is not there
        JSONObject vm = new JSONObject().fluentPut("cloudServerId", unique("server")).fluentPut("orderItemId", unique("item")).fluentPut("orderId", orderId);
        orchestrateWorkFlowService.saveOrchestrateVmData(orderId, new JSONObject().fluentPut("vm_create", Map.of("web", List.of(vm))), true);
        assertEquals("ERROR", orderStatus(orderId));
    }
}
