/*
 * Results wait in a concurrent map under a random UUID; getTaskResult removes the entry, so a
 * second call for the same id gives null, and timeOut is never read.
 */
package com.bralelor.ansible;

import com.bralelor.ansible.model.TaskResult;
import com.bralelor.ansible.model.request.ScriptRunRequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the Ansible runner (not rebuilt): it records each script it is given and finishes the task at
 * once, without reaching the machine. The output of a script is the text its echo lines print, or "success" for a
 * script that prints nothing.
 */
@Service("ansibleService")
public class AnsibleService {

    private static final Pattern ECHO = Pattern.compile("(?m)^\\s*echo\\s+(.*?)\\s*$");
    private static final Logger logger = LoggerFactory.getLogger(AnsibleService.class);

    private final Map<String, TaskResult> tasks = new ConcurrentHashMap<>();

    /** Runs the script and answers the id of its task. */
    public String runScript(ScriptRunRequest request) {
        String taskId = UUID.randomUUID().toString();
        StringBuilder stdout = new StringBuilder();
        Matcher echo = ECHO.matcher(request.getContent() == null ? "" : request.getContent());
        while (echo.find()) {
            stdout.append(stdout.length() > 0 ? "\n" : "").append(echo.group(1).replaceAll("^([\"'])(.*)\\1$", "$2"));
        }
        String output = stdout.length() > 0 ? stdout.toString() : "success";
        tasks.put(taskId, new TaskResult(new TaskResult.Outcome(true, output, "success")));
        logger.info("ansible stand-in: task {} ran {}", taskId, request);
        return taskId;
    }

    /** The finished task, handed out once; every task is finished as soon as it is run, so there is no wait. */
    public TaskResult getTaskResult(String taskId, Long timeOut) {
        return tasks.remove(taskId);
    }

    public String getStdOut(TaskResult taskResult) {
        return taskResult.getResult().getStdout();
    }

    public String getMsg(TaskResult taskResult) {
        return taskResult.getResult().getMsg();
    }
}
