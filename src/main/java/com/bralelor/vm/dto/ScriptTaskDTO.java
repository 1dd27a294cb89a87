/*
 * Extends OrchestratorTaskModel with script task fields: an execute type, task info as JSON, a
 * middleware id and its MiddlewareDTO, a role id and name, an execution policy, an index, a plugin
 * name, an encrypted credential, target server ids and server data with credentials as JSON. Every
 * field except the execute type starts null. The getters return references as stored, so changing
 * a returned JSONObject or list changes this object.
 */
package com.bralelor.vm.dto;

import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.base.domain.OrchestratorTaskModel;

import java.util.List;

public class ScriptTaskDTO extends OrchestratorTaskModel {

    /**
     * Set for every new instance. Calling the setter with null replaces it, so null is possible
     * after construction.
     */
    private String executeType = "cloudScript";

    private JSONObject taskInfo;

    /**
     * middlewareId and selectMiddleware are set separately, and nothing here keeps the id matching
     * the object.
     */
    private String middlewareId;

    private MiddlewareDTO selectMiddleware;

    private String roleId;

    private String roleName;

    //执行策略
    private String executePolicy;

    /**
     * Boxed Integer, so an unset index is null rather than 0.
     */
    private Integer index;

    private String pluginName;
    //加密后的凭证
    private String encryptedCredential;

    /**
     * serverIds is a plain list of ids, held apart from the JSON in serverWithCredentials.
     */
    private List<String> serverIds;

    //带凭证的服务器信息
    private JSONObject serverWithCredentials;

    public String getExecuteType() {
        return executeType;
    }

    public void setExecuteType(String executeType) {
        this.executeType = executeType;
    }

    public JSONObject getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(JSONObject taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getMiddlewareId() {
        return middlewareId;
    }

    public void setMiddlewareId(String middlewareId) {
        this.middlewareId = middlewareId;
    }

    public MiddlewareDTO getSelectMiddleware() {
        return selectMiddleware;
    }

    public void setSelectMiddleware(MiddlewareDTO selectMiddleware) {
        this.selectMiddleware = selectMiddleware;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getExecutePolicy() {
        return executePolicy;
    }

    public void setExecutePolicy(String executePolicy) {
        this.executePolicy = executePolicy;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getEncryptedCredential() {
        return encryptedCredential;
    }

    public void setEncryptedCredential(String encryptedCredential) {
        this.encryptedCredential = encryptedCredential;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(List<String> serverIds) {
        this.serverIds = serverIds;
    }

    public JSONObject getServerWithCredentials() {
        return serverWithCredentials;
    }

    public void setServerWithCredentials(JSONObject serverWithCredentials) {
        this.serverWithCredentials = serverWithCredentials;
    }

    /**
     * Lists every field declared here except serverWithCredentials, then appends the superclass
     * toString after the closing brace. A null field prints as null.
     */
    @Override
    public String toString() {
        return "ScriptTaskDTO{" +
                "executeType='" + executeType + '\'' +
                ", taskInfo=" + taskInfo +
                ", middlewareId='" + middlewareId + '\'' +
                ", selectMiddleware=" + selectMiddleware +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", executePolicy='" + executePolicy + '\'' +
                ", index=" + index +
                ", pluginName='" + pluginName + '\'' +
                ", encryptedCredential='" + encryptedCredential + '\'' +
                ", serverIds=" + serverIds +
                "} " + super.toString();
    }
}
