/*
 * Extends the ServerTagTask domain record with extra display data about the virtual machine a tag
 * task targets: its name, cloud account, workspace, organization, applicant, IP text and status.
 * Each field is a plain String with a getter and setter, and the Swagger labels describe it for
 * the API docs. Nothing here validates, derives or links the values, so each stays null until a
 * caller sets it.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.ServerTagTask;

import io.swagger.annotations.ApiModelProperty;

public class ServerTagTaskDTO extends ServerTagTask {

    @ApiModelProperty("虚拟机名称")
    private String instanceName;

    @ApiModelProperty("云账号ID")
    private String accountId;

    @ApiModelProperty("所属工作空间名称")
    private String workspaceId;

    @ApiModelProperty("所属组织名称")
    private String organizationName;

    @ApiModelProperty("申请人")
    private String applyUser;

    /**
     * The IPs are held as one String, not a list. This class does no splitting or parsing, so the
     * format is up to whoever sets and reads it.
     */
    @ApiModelProperty("IP数组")
    private String ipArray;

    @ApiModelProperty("虚拟机状态")
    private String instanceStatus;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
    }

    public String getIpArray() {
        return ipArray;
    }

    public void setIpArray(String ipArray) {
        this.ipArray = ipArray;
    }

    public String getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(String instanceStatus) {
        this.instanceStatus = instanceStatus;
    }
}
