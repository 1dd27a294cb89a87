/*
 * Extends AppCluster with a role count and a node count and marks the type Serializable. Both are
 * boxed Long, so null means unset rather than zero.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.AppCluster;

import java.io.Serializable;

public class AppClusterDTO extends AppCluster implements Serializable {

    private Long roleCount;
    private Long nodeCount;

    public Long getRoleCount() {
        return roleCount;
    }

    public void setRoleCount(Long roleCount) {
        this.roleCount = roleCount;
    }

    public Long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Long nodeCount) {
        this.nodeCount = nodeCount;
    }
}
