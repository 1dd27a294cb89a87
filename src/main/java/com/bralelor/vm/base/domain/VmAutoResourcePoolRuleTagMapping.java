/*
 * Links an auto resource pool rule, by its string id, to one tag key. Each row is one pairing, so
 * a rule with three tag keys has three rows. The mapping's own id is an Integer, unlike the string
 * rule id.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class VmAutoResourcePoolRuleTagMapping implements Serializable {
    private Integer id;
    private String autoResourcePoolRuleId;
    private String tagKey;

    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAutoResourcePoolRuleId() {
        return autoResourcePoolRuleId;
    }

    public void setAutoResourcePoolRuleId(String autoResourcePoolRuleId) {
        this.autoResourcePoolRuleId = autoResourcePoolRuleId;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }
}
