/*
 * Request body for filtering and sorting server tag tasks by task type, a list of statuses, an
 * execution start time, a virtual machine name and a sort rule. The class holds no logic: each
 * field is only stored and returned through its getter and setter pair.
 */
package com.bralelor.vm.dto.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ServerTagTaskRequest {

    @ApiModelProperty(value = "任务类型")
    private String taskType;

    /**
     * Swagger documents FINISHED, WARNING and ERROR as the allowed entries, but nothing in this
     * class checks the list against them.
     */
    @ApiModelProperty(value = "任务状态", allowableValues = "FINISHED,WARNING,ERROR")
    private List<String> status;

    /**
     * The start time stays as unparsed text, and no format is enforced here.
     */
    @ApiModelProperty(value = "任务执行时间")
    private String startTimeStr;

    @ApiModelProperty(value = "虚拟机名称")
    private String instanceName;

    @ApiModelProperty(value = "排序规则")
    private String sort;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public List<String> getStatus() {
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public String getStartTimeStr() {
        return startTimeStr;
    }

    public void setStartTimeStr(String startTimeStr) {
        this.startTimeStr = startTimeStr;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
