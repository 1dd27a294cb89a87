/*
 * Checks which workspaces and organizations each role can see. organization(n) builds a fresh
 * organization, and the assertions show its workspaces are named with the suffixes -w1, -w2 and so
 * on. userSession logs in with a role bound to an organization or to a workspace. ids reduces
 * every response array to the set of its id fields, so no assertion depends on the order of the
 * response.
 */
package com.bralelor.vm.basic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The organization/workspace tree to grant servers to; the user's workspaces; all organizations. */
class WorkspaceAndOrganizationTest extends BasicTestSupport {

    /**
     * Each element is cast to JSONObject, so an entry that is not an object fails here. Duplicate
     * ids collapse into one entry of the set.
     */
    private static Set<String> ids(JSONArray list) {
        return list.stream().map(w -> ((JSONObject) w).getString("id")).collect(Collectors.toSet());
    }

    @Test
    void usersSeeTheWorkspacesTheirRoleReaches() throws Exception {
        String org = organization(2);
        String otherOrg = organization(1);

        // A USER bound to w1 sees only w1. An ORGADMIN of the organization sees both of its
        // workspaces. The admin sees these, the other organization's workspace and
        // default-workspace.
        assertEquals(Set.of(org + "-w1"), ids(JSON.parseArray(getAs(userSession("USER", org + "-w1"), "/workspace/listAll"))));
        assertEquals(Set.of(org + "-w1", org + "-w2"), ids(JSON.parseArray(getAs(userSession("ORGADMIN", org), "/workspace/listAll"))));
        Set<String> all = ids(JSON.parseArray(getAsAdmin("/workspace/listAll")));
        // containsAll is used instead of equality because the admin list also holds workspaces
        // created by other tests. The set is printed when the check fails.
        assertTrue(all.containsAll(List.of(org + "-w1", org + "-w2", otherOrg + "-w1", "default-workspace")), all.toString());
    }

    @Test
    void theGrantTreeHoldsTheUsersOrganizationsAndWorkspaces() throws Exception {
        String org = organization(2);
        // A second organization is created so the tree can show that it is filtered out.
        organization(1);

        MockHttpSession orgAdmin = userSession("ORGADMIN", org);
        JSONArray tree = JSON.parseArray(getAs(orgAdmin, "/workspace/grant/all"));
        assertEquals(Set.of(org), ids(tree));
        JSONObject node = tree.getJSONObject(0);
        assertEquals("Org " + org, node.getString("name"));
        assertEquals(Set.of(org + "-w1", org + "-w2"), ids(node.getJSONArray("children")));
        // getBooleanValue also returns false when the key is missing, so this passes whether
        // checked is absent or false.
        assertFalse(node.getBooleanValue("checked"));
        // A USER of w2 still gets the organization node, but its children are reduced to w2 alone.
        JSONArray userTree = JSON.parseArray(getAs(userSession("USER", org + "-w2"), "/workspace/grant/all"));
        assertEquals(Set.of(org), ids(userTree));
        assertEquals(Set.of(org + "-w2"), ids(userTree.getJSONObject(0).getJSONArray("children")));

    }

    @Test
    void everyOrganizationIsListed() throws Exception {
        String org = organization(0);
        // Any USER can list every organization. The new one is picked out by its id from among
        // those of other tests, and orElseThrow fails the test if it is not listed.
        JSONObject listed = JSON.parseArray(getAs(userSession("USER", "default-workspace"), "/organization/listAll")).stream()
                .map(o -> (JSONObject) o).filter(o -> org.equals(o.getString("id"))).findFirst().orElseThrow();
        assertEquals("Org " + org, listed.getString("name"));
    }
}
