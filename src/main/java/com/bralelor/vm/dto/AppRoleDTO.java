/*
 * Extends AppRole with a single nodeCount, a boxed Long that stays null until set, and marks the
 * type Serializable.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.AppRole;

import java.io.Serializable;

public class AppRoleDTO extends AppRole implements Serializable {

    private Long nodeCount;

    public Long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Long nodeCount) {
        this.nodeCount = nodeCount;
    }
}
