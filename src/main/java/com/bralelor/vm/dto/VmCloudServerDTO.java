/*
 * Extends CloudServerDTO with display fields: the names of the account, workspace and
 * organization, the applicant, an expiry time and the server's login credentials. The
 * ApiModelProperty labels only describe the fields in the generated API documentation. They do not
 * rename anything in JSON.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.model.CloudServerDTO;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A cloud server with the names of its account, workspace and organization, its applicant and
 * expiry time (null: never expires), and its login credentials.
 */
public class VmCloudServerDTO extends CloudServerDTO {

    /**
     * Display name only; nothing in this class ties it to an account id.
     */
    @ApiModelProperty("云账号名称")
    private String accountName;
    @ApiModelProperty("工作空间名称")
    private String workspaceName;
    @ApiModelProperty("组织名称")
    private String organizationName;
    @ApiModelProperty("申请人")
    private String applyUser;
    /**
     * Boxed, so null can mean that the server never expires. A consumer must test for null before
     * comparing it with a time.
     */
    @ApiModelProperty("到期时间")
    private Long expiredTime;
    /**
     * A list, because a server can hold several sets of login data.
     */
    private List<CloudServerCredential> credentialList;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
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

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public List<CloudServerCredential> getCredentialList() {
        return credentialList;
    }

    public void setCredentialList(List<CloudServerCredential> credentialList) {
        this.credentialList = credentialList;
    }
}
