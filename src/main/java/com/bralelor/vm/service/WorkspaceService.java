/*
 * Works out which workspaces exist and which of them a user may reach, and shapes them into an
 * organization -> workspace tree. workspacesOfUser derives a user's workspaces from their
 * user_role rows; buildTree pairs organizations with their workspaces and asks the given
 * predicates which nodes to mark checked. getWorkspaceTree feeds it the whole platform, while
 * selectWorkspaceTreeNode feeds it only the user's workspaces and the organizations that hold
 * them. Every call reads the tables afresh; nothing is cached.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.OrganizationExample;
import com.bralelor.commons.server.base.domain.UserRole;
import com.bralelor.commons.server.base.domain.UserRoleExample;
import com.bralelor.commons.server.base.domain.Workspace;
import com.bralelor.commons.server.base.domain.WorkspaceExample;
import com.bralelor.commons.server.base.mapper.OrganizationMapper;
import com.bralelor.commons.server.base.mapper.UserRoleMapper;
import com.bralelor.commons.server.base.mapper.WorkspaceMapper;
import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.commons.server.utils.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class WorkspaceService {
    @Resource
    private WorkspaceMapper workspaceMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private UserRoleMapper userRoleMapper;

    public Workspace selectWorkspaceById(String workspaceId) {
        return workspaceMapper.selectByPrimaryKey(workspaceId);
    }

    /**
     * Same lookup as selectWorkspaceById under another name.
     */
    public Workspace getWorkSpace(String workspaceId) {
        return selectWorkspaceById(workspaceId);
    }

    public List<Workspace> selectWorkspacesByOrgId(String organizationId) {
        WorkspaceExample example = new WorkspaceExample();
        example.createCriteria().andOrganizationIdEqualTo(organizationId);
        return workspaceMapper.selectByExample(example);
    }

    /**
     * Organization -> workspace tree of the whole platform; the predicates tell which organization
     * and which workspace ids are checked.
     */
    public List<TreeNode> getWorkspaceTree(Predicate<String> organizationChecked, Predicate<String> workspaceChecked) {
        // Organizations without workspaces still appear, with an empty child list.
        return buildTree(organizationMapper.selectByExample(new OrganizationExample()), workspaceMapper.selectByExample(new WorkspaceExample()), organizationChecked, workspaceChecked);
    }

    public List<Workspace> listOfUser() {
        // Needs a signed-in session user; the id is taken from SessionUtils at call time.
        return workspacesOfUser(SessionUtils.getUser().getId());
    }

    /**
     * The tree limited to the user's workspaces, nothing checked.
     */
    public List<TreeNode> selectWorkspaceTreeNode(String userId) {
        List<Workspace> workspaces = workspacesOfUser(userId);
        // Only organizations that hold at least one of the user's workspaces are kept, so an
        // organization-level role on an organization with no workspaces yields no node at all.
        Set<String> organizationIds = workspaces.stream().map(Workspace::getOrganizationId).collect(Collectors.toSet());
        List<Organization> organizations = organizationMapper.selectByExample(new OrganizationExample()).stream()
                .filter(organization -> organizationIds.contains(organization.getId())).collect(Collectors.toList());
        return buildTree(organizations, workspaces, id -> false, id -> false);
    }

    /**
     * A role without a source (administrator) reaches every workspace; a source that is an
     * organization reaches all its workspaces; otherwise the source is the workspace itself.
     */
    private List<Workspace> workspacesOfUser(String userId) {
        UserRoleExample userRoleExample = new UserRoleExample();
        userRoleExample.createCriteria().andUserIdEqualTo(userId);
        List<UserRole> userRoles = userRoleMapper.selectByExample(userRoleExample);
        // All workspaces are loaded before the role check, because both the administrator case and
        // the filter below work on the full list.
        List<Workspace> workspaces = workspaceMapper.selectByExample(new WorkspaceExample());
        // One role with a null source is enough; an empty source string does not count.
        if (userRoles.stream().anyMatch(userRole -> userRole.getSourceId() == null)) {
            return workspaces;
        }
        // The source ids of all roles go into one set; a user with no roles gets an empty set and
        // so no workspaces.
        Set<String> sourceIds = userRoles.stream().map(UserRole::getSourceId).collect(Collectors.toSet());
        // A workspace passes if its own id or its organization's id is a source, e.g. a role on
        // organization O reaches every workspace whose organizationId is O.
        return workspaces.stream().filter(workspace -> sourceIds.contains(workspace.getId()) || sourceIds.contains(workspace.getOrganizationId())).collect(Collectors.toList());
    }

    private List<TreeNode> buildTree(List<Organization> organizations, List<Workspace> workspaces, Predicate<String> organizationChecked, Predicate<String> workspaceChecked) {
        // Workspaces without an organization are dropped before grouping, since groupingBy rejects
        // null keys; they never appear in any tree.
        Map<String, List<Workspace>> workspacesOfOrganization = workspaces.stream().filter(workspace -> workspace.getOrganizationId() != null)
                .collect(Collectors.groupingBy(Workspace::getOrganizationId));
        List<TreeNode> tree = new ArrayList<>();
        // Nodes follow the order of the organizations list; a workspace whose organization is not
        // in that list is left out.
        for (Organization organization : organizations) {
            TreeNode organizationNode = treeNode(organization.getId(), organization.getName(), organizationChecked);
            organizationNode.setChildren(workspacesOfOrganization.getOrDefault(organization.getId(), new ArrayList<>()).stream()
                    .map(workspace -> treeNode(workspace.getId(), workspace.getName(), workspaceChecked)).collect(Collectors.toList()));
            tree.add(organizationNode);
        }
        return tree;
    }

    private TreeNode treeNode(String id, String name, Predicate<String> checked) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setName(name);
        // The predicate is called once per node, with the node's id.
        treeNode.setChecked(checked.test(id));
        return treeNode;
    }
}
