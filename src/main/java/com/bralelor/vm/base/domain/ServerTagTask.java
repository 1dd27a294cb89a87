/*
 * Holds one serializable record of a task run against a cloud server, keyed by id and linked to
 * the server through cloudServerId, with a task type, a status, a message and free-form content.
 * Every field is a plain nullable property. The setters store what they get without trimming or
 * checks, so any rule about allowed status or type values lives in the callers.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class ServerTagTask implements Serializable {
    private String id;
    private String cloudServerId;
    private String taskType;
    private String status;
    private String message;
    private String content;
    /**
     * startTime and startTimeStr are set independently and nothing here derives one from the
     * other, so code that changes one must update the other itself.
     */
    private Long startTime;
    private String startTimeStr;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCloudServerId() {
        return cloudServerId;
    }

    public void setCloudServerId(String cloudServerId) {
        this.cloudServerId = cloudServerId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public void setStartTimeStr(String startTimeStr) {
        this.startTimeStr = startTimeStr;
    }
}
