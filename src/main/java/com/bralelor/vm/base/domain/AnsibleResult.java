/*
 * Plain holder for a script run's outcome, filled through the setters and read back through the
 * getters; no field has a default.
 */
package com.bralelor.vm.base.domain;

/**
 * Outcome of a script run through Ansible: whether it succeeded, its message and standard output,
 * and the script that was run.
 */
public class AnsibleResult {
    /**
     * Boxed Boolean, so it stays null until a caller sets it, and unboxing it in a condition
     * before then throws a NullPointerException.
     */
    private Boolean success;
    private String msg;
    private String stdout;
    private String scriptContent;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStdout() {
        return stdout;
    }

    public void setStdout(String stdout) {
        this.stdout = stdout;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }
}
