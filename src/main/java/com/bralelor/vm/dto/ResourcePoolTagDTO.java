/*
 * Extends ResourcePoolTag into a tree node. children holds more ResourcePoolTagDTO instances,
 * checked marks a selection, and sourceIds is a list of strings.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.ResourcePoolTag;

import java.util.List;

public class ResourcePoolTagDTO extends ResourcePoolTag {

    /**
     * Primitive boolean, so checked reads false until set, whereas children and sourceIds read
     * null rather than empty.
     */
    private boolean checked;
    private List<ResourcePoolTagDTO> children;
    private List<String> sourceIds;


    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<ResourcePoolTagDTO> getChildren() {
        return children;
    }

    public void setChildren(List<ResourcePoolTagDTO> children) {
        this.children = children;
    }

    public List<String> getSourceIds() {
        return sourceIds;
    }

    public void setSourceIds(List<String> sourceIds) {
        this.sourceIds = sourceIds;
    }
}
