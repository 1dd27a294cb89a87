/*
 * A tree node that holds only an id, a name, the resource pool ids granted to it and child nodes.
 * The two fromOrgOrSpace overloads copy id and name from an Organization or a Workspace, so both
 * kinds fit into the same tree. Callers fill resourcePoolIds and children afterwards.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.Organization;
import com.bralelor.commons.server.base.domain.Workspace;

import java.util.List;

/**
 * Node of the organization / workspace tree with the resource pools granted to it.
 */
public class OrganizationDTO {

    private String id;
    private String name;
    private List<String> resourcePoolIds;
    /**
     * Children are OrganizationDTO too, so the tree can nest to any depth, for example an
     * organization with its workspaces below it.
     */
    private List<OrganizationDTO> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getResourcePoolIds() {
        return resourcePoolIds;
    }

    public void setResourcePoolIds(List<String> resourcePoolIds) {
        this.resourcePoolIds = resourcePoolIds;
    }

    public List<OrganizationDTO> getChildren() {
        return children;
    }

    public void setChildren(List<OrganizationDTO> children) {
        this.children = children;
    }

    /**
     * Leaves resourcePoolIds and children null. A null organization throws NullPointerException at
     * getId.
     */
    public static OrganizationDTO fromOrgOrSpace(Organization organization) {
        OrganizationDTO dto = new OrganizationDTO();
        dto.setId(organization.getId());
        dto.setName(organization.getName());
        return dto;
    }

    /**
     * Same copy for a workspace, with the same null behaviour.
     */
    public static OrganizationDTO fromOrgOrSpace(Workspace workspace) {
        OrganizationDTO dto = new OrganizationDTO();
        dto.setId(workspace.getId());
        dto.setName(workspace.getName());
        return dto;
    }
}
