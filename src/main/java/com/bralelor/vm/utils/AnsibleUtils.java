/*
 * Runs a script through the Ansible service and blocks until its result arrives, copying the
 * success flag, message and standard output into an AnsibleResult.
 */
package com.bralelor.vm.utils;

import com.bralelor.ansible.AnsibleService;
import com.bralelor.ansible.model.TaskResult;
import com.bralelor.ansible.model.request.ScriptRunRequest;
import com.bralelor.vm.base.domain.AnsibleResult;

public class AnsibleUtils {
    public static AnsibleResult execCmd(AnsibleService ansibleService, ScriptRunRequest scriptRunRequest, Long timeOut) throws Exception {
        String resultId = ansibleService.runScript(scriptRunRequest);
        // The id returned by runScript names the task, and timeOut is passed through unchanged.
        TaskResult taskResult = ansibleService.getTaskResult(resultId, timeOut);
        String stdOut = ansibleService.getStdOut(taskResult);
        AnsibleResult result = new AnsibleResult();
        result.setSuccess(taskResult.getResult().isSuccess());
        result.setMsg(ansibleService.getMsg(taskResult));
        result.setStdout(stdOut);
        return result;
    }
}
