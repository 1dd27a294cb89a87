/*
 * Extends Tag with a tag value id, a tag value alias and a hidden flag, all plain stored values.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.Tag;

public class ServerTagDTO extends Tag {

    private String tagValueId;
    private String tagValueAlias;
    /**
     * Primitive boolean, so hidden reads false unless set.
     */
    private boolean hidden;

    public String getTagValueId() {
        return tagValueId;
    }

    public void setTagValueId(String tagValueId) {
        this.tagValueId = tagValueId;
    }

    public String getTagValueAlias() {
        return tagValueAlias;
    }

    public void setTagValueAlias(String tagValueAlias) {
        this.tagValueAlias = tagValueAlias;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
