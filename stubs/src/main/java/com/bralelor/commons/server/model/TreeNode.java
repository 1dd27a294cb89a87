package com.bralelor.commons.server.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's shared library (com.bralelor.commons): a node of the organization/workspace tree (organizations with their workspaces as children). */
public class TreeNode implements Serializable {
    private String id;
    private String name;
    private boolean checked;
    private List<TreeNode> children = new ArrayList<>();

    private static final long serialVersionUID = 1L;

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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
