/*
 * Adds a list of TreeNode roots to a ProductGroup, so the group and the organization tree it is
 * granted to are sent as one object.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.model.TreeNode;
import com.bralelor.vm.base.domain.ProductGroup;

import java.util.List;

/**
 * A product group with the organization / workspace tree it is granted to.
 */
public class ProductGroupDTO extends ProductGroup {

    private List<TreeNode> treeNodes;

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }

    public void setTreeNodes(List<TreeNode> treeNodes) {
        this.treeNodes = treeNodes;
    }
}
