/*
 * Describes an expiry policy: what to do when a machine expires, and who is reminded beforehand
 * and on which days, covering the workspace, the applicant and extra email addresses. The fields
 * are plain values with getters and setters and no validation.
 */
package com.bralelor.vm.dto.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ExpirePolicyRequest {

    /**
     * The constants are lowercase, so under default name-based enum binding 'stop' and 'non_stop'
     * match but 'STOP' does not.
     */
    public enum ExpireOperation {
        stop, non_stop;
    }

    /**
     * 到期后操作
     */
    @ApiModelProperty("到期后操作")
    private ExpireOperation expireOperation;

    /**
     * 到期前几天提醒
     */
    @ApiModelProperty("到期前多少天提醒")
    private List<Integer> expireNoticeDay;

    /**
     * 是否通知到空间内所有人
     */
    @ApiModelProperty("是否通知工作空间所有用户")
    private Boolean expireNoticeAll;

    /**
     * 是否通知到申请人
     */
    @ApiModelProperty("是否通知申请人")
    private Boolean expireNoticeUser;

    @ApiModelProperty("通知其他邮箱")
    private List<String> expireNoticeOthers;

    public ExpireOperation getExpireOperation() {
        return expireOperation;
    }

    public void setExpireOperation(ExpireOperation expireOperation) {
        this.expireOperation = expireOperation;
    }

    /**
     * Each entry is a day count before expiry, e.g. [7, 1] for reminders a week and a day ahead;
     * order and duplicates are kept as given.
     */
    public List<Integer> getExpireNoticeDay() {
        return expireNoticeDay;
    }

    public void setExpireNoticeDay(List<Integer> expireNoticeDay) {
        this.expireNoticeDay = expireNoticeDay;
    }

    /**
     * Returns the wrapper as stored, so a missing flag stays null, unlike
     * ImageRequest.getRepeatFlag, which defaults to false.
     */
    public Boolean getExpireNoticeAll() {
        return expireNoticeAll;
    }

    public void setExpireNoticeAll(Boolean expireNoticeAll) {
        this.expireNoticeAll = expireNoticeAll;
    }

    public Boolean getExpireNoticeUser() {
        return expireNoticeUser;
    }

    public void setExpireNoticeUser(Boolean expireNoticeUser) {
        this.expireNoticeUser = expireNoticeUser;
    }

    public List<String> getExpireNoticeOthers() {
        return expireNoticeOthers;
    }

    public void setExpireNoticeOthers(List<String> expireNoticeOthers) {
        this.expireNoticeOthers = expireNoticeOthers;
    }
}
