/*
 * Enumerations for workflow nodes: node types, node and log statuses, work kinds, and the final
 * workflow result. WorkflowStatus adds one helper that tells whether a status string is final.
 */
package com.bralelor.vm.common.constants;

import java.util.Arrays;

public class ActivitiNode {

    public enum Types {
        StartEvent, EndEvent, UserTask, ServiceTask,
        ParallelGateway, InclusiveGateway
    }

    public enum Status {
        Waiting, Dealing, Pending, Success, Failed, Overtime, Suspended, Ignore, Finished
    }

    public enum WorkTypes {
        Workflow, Work
    }

    public enum LogStatus {
        SUCCESS,FAILED,START,END,EXCEPTION;
    }
    /**
     * 工作流最终返回状态
     */
    public enum WorkflowStatus {
        PENDING, RUNNING, SUCCESS, FAIL , ERROR ,TIMEOUT,VALID ,INVALID , WARNING;
        /**
         * Compares the string exactly against the names FAIL, SUCCESS, ERROR and TIMEOUT. For
         * example, "SUCCESS" gives true, while "success", "RUNNING", "WARNING" and null give
         * false.
         */
        public static boolean isCompleted(String status){
            return Arrays.asList(ActivitiNode.WorkflowStatus.FAIL.name(),
                    ActivitiNode.WorkflowStatus.SUCCESS.name(),
                    ActivitiNode.WorkflowStatus.ERROR.name(),
                    ActivitiNode.WorkflowStatus.TIMEOUT.name()).contains(status) ;
        }
    }
}
