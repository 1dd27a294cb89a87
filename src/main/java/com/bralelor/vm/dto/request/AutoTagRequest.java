/*
 * Carries the settings of an automatic tagging rule: tag type, key, alias, scope, cloud account,
 * how the tag value is obtained, a virtual machine attribute, and a middleware record labelled as
 * a script. Every field is nullable and set only through its setter. Nothing here checks that the
 * chosen value type matches the attribute or script supplied.
 */
package com.bralelor.vm.dto.request;

import com.bralelor.vm.base.domain.Middleware;

import io.swagger.annotations.ApiModelProperty;

public class AutoTagRequest {
    /**
     * The label gives the type as custom or choose-existing, but the field is a free String, so
     * any other text is stored as well.
     */
    @ApiModelProperty("标签类型【自定义：选择已存在】")
    private String tagType;
    @ApiModelProperty("标签KEY")
    private String tagKey;
    @ApiModelProperty("标签别名")
    private String tagAlias;
    @ApiModelProperty("范围")
    private String tagScope;
    @ApiModelProperty("云账号")
    private String account;
    @ApiModelProperty("标签值获取类型")
    private String tagValueType;
    @ApiModelProperty("虚机属性")
    private String serverAttr;
    /**
     * Typed as the domain Middleware, not the nested OrderCustomData.Middleware, although the API
     * docs call it a script.
     */
    @ApiModelProperty("脚本")
    private Middleware middleware;

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagAlias() {
        return tagAlias;
    }

    public void setTagAlias(String tagAlias) {
        this.tagAlias = tagAlias;
    }

    public String getTagScope() {
        return tagScope;
    }

    public void setTagScope(String tagScope) {
        this.tagScope = tagScope;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTagValueType() {
        return tagValueType;
    }

    public void setTagValueType(String tagValueType) {
        this.tagValueType = tagValueType;
    }

    public String getServerAttr() {
        return serverAttr;
    }

    public void setServerAttr(String serverAttr) {
        this.serverAttr = serverAttr;
    }

    public Middleware getMiddleware() {
        return middleware;
    }

    public void setMiddleware(Middleware middleware) {
        this.middleware = middleware;
    }
}
