/*
 * Checks the service catalogue as seen from different workspaces, and the apply form of a product.
 * newGroup creates a product group with a whitelist or blacklist mode for one workspace, and
 * newProduct puts a product into that group. catalog returns the product ids a session can see.
 * The first test combines group mode, workspace and enabled state to decide what each session must
 * see. The second test needs setUpOrdering for its user, product and tag.
 */
package com.bralelor.vm.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Browse the service catalogue, open a product's apply form.
 */
class CatalogTest extends OrderTestSupport {

    @Test
    void usersSeeTheEnabledProductsOfTheGroupsOpenToThem() throws Exception {
        // newWorkspaceUser returns the workspace id at index 0 and the login name at index 1.
        String[] mine = newWorkspaceUser();
        String[] other = newWorkspaceUser();
        String granted = newGroup("WHITELIST", mine[0]);
        String grantedElsewhere = newGroup("WHITELIST", other[0]);
        // Expected visibility, traced from the assertions. mine sees p1, whitelisted for it, but
        // not p2 (whitelisted elsewhere), p3 (blacklisted for it) or p4 (disabled). other sees p2
        // and p3, because a blacklist for another workspace leaves a product open. The admin sees
        // every enabled product.
        String excluding = newGroup("BLACKLIST", mine[0]);
        JSONArray form = form("g", "t", "p", null, "vm", "host");
        String p1 = newProduct(granted, form);
        String p2 = newProduct(grantedElsewhere, form);
        String p3 = newProduct(excluding, form);
        String p4 = newProduct(granted, form);
        // Disabling is a GET request. After it, p4 is missing from every catalogue, including the
        // admin's.
        getAsAdmin("/product/disable/" + p4);

        List<String> mineSees = catalog(login(mine[1], USER_PASSWORD));
        assertTrue(mineSees.contains(p1), mineSees.toString());
        assertTrue(mineSees.stream().noneMatch(List.of(p2, p3, p4)::contains), mineSees.toString());
        List<String> others = catalog(login(other[1], USER_PASSWORD));
        assertTrue(others.containsAll(List.of(p2, p3)), others.toString());
        assertTrue(others.stream().noneMatch(List.of(p1, p4)::contains), others.toString());
        List<String> all = catalog(admin());
        assertTrue(all.containsAll(List.of(p1, p2, p3)), all.toString());
        assertFalse(all.contains(p4));
    }

    @Test
    void applyFormShowsEnabledProductsOnlyAndResolvesTheTasksOfAClusterProduct() throws Exception {
        setUpOrdering();
        String standard = productId;

        JSONObject detail = JSON.parseObject(getAs(user, "/catalog-product/detail/" + standard));
        assertEquals(standard, detail.getString("id"));
        // The launch configuration comes back as stored and parses to the same form, with the
        // ${randomStr} placeholder in the name left as it was.
        assertEquals(form(null, "web-${randomStr}", "web"), JSON.parseArray(detail.getString("launchConfiguration")));
        getAsAdmin("/product/disable/" + standard);
        // While the product is disabled the detail request fails, and the error text names the
        // product id. The product is enabled again at once, because the cluster task below refers
        // to it.
        String refused = failure(() -> perform(user, MockMvcRequestBuilders.get("/catalog-product/detail/" + standard)));
        assertTrue(refused.contains(standard), refused);
        getAsAdmin("/product/enable/" + standard);

        // fastjson accepts the single quotes. Only the middle task refers to a product, through
        // productId; the start and end nodes carry none.
        String taskList = "[{'id':'start','start':true},{'id':'t1','serviceId':'vm_create','productId':'" + standard + "','count':1},{'id':'end','end':true}]";
        String clusterId = JSON.parseObject(postAsAdmin("/product/add", Map.of("name", unique("cluster"), "platform", PLATFORM, "type", "CLUSTER",
                "launchConfiguration", JSON.parseArray(taskList).toJSONString(), "extendData", "{}"))).getString("id");
        getAsAdmin("/product/enable/" + clusterId);
        // The cluster detail fills in currentProduct only for tasks that name a product, so the
        // start node at index 0 has none.
        JSONArray tasks = JSON.parseArray(JSON.parseObject(getAs(user, "/catalog-product/detail/cluster/" + clusterId)).getString("launchConfiguration"));
        assertEquals(standard, tasks.getJSONObject(1).getJSONObject("currentProduct").getString("id"));
        assertFalse(tasks.getJSONObject(0).containsKey("currentProduct"));

        // Tag keys are listed per platform: tag[0] must appear and tag[1] must not.
        JSONArray tagKeys = JSON.parseArray(getAs(user, "/catalog-product/list/tag/key/" + PLATFORM));
        assertTrue(tagKeys.contains(tag[0]), tagKeys.toJSONString());
        assertFalse(tagKeys.contains(tag[1]));
    }

    private String newGroup(String mode, String workspaceId) {
        String id = unique("pg");
        // The group's name is the same as its id. The permission row binds the group to one
        // workspace, with type WORKSPACE.
        jdbcTemplate.update("insert into product_group (id, name, permission_mode) values (?, ?, ?)", id, id, mode);
        jdbcTemplate.update("insert into product_group_permission (id, product_group_id, workspace_id, type) values (?, ?, ?, 'WORKSPACE')", unique("pgp"), id, workspaceId);
        return id;
    }

    /**
     * Only the ids are kept, in response order, so the tests check membership rather than the full
     * product records.
     */
    private List<String> catalog(MockHttpSession session) throws Exception {
        return JSON.parseArray(getAs(session, "/catalog-product/list")).stream().map(o -> ((JSONObject) o).getString("id")).toList();
    }
}
