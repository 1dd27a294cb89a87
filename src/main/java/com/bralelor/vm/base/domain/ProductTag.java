/*
 * Defines a product tag as a key with an alias, in a serializable bean whose setters trim
 * surrounding whitespace and keep null.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ProductTag implements Serializable {
    private String id;

    /**
     * ProductTagMapping holds this key, not the tag's id.
     */
    private String tagKey;

    private String tagAlias;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? null : id.trim();
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey == null ? null : tagKey.trim();
    }

    public String getTagAlias() {
        return tagAlias;
    }

    public void setTagAlias(String tagAlias) {
        this.tagAlias = tagAlias == null ? null : tagAlias.trim();
    }
}
