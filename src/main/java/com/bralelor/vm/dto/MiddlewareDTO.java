/*
 * Describes one middleware install for a script task. It carries the target OS and version, the
 * script text and its type, a program path, a timeout, a restart flag and the user's parameter
 * values. The parameters match the ${{key}} placeholders of script, so script and parameters must
 * agree on key names. Every field is nullable and stored as given.
 */
package com.bralelor.vm.dto;

import java.util.List;

/**
 * Middleware chosen for a script task, with the parameter values filled in by the user.
 */
public class MiddlewareDTO {

    private String name;
    private String os;
    private String osVersion;
    private String script;
    private String scriptType;
    private String programPath;
    /**
     * Boxed, so an unset timeout is null. This class fixes no unit.
     */
    private Integer timeout;
    /**
     * A boxed Boolean, so null is distinct from false and must be handled before unboxing.
     */
    private Boolean restart;
    /**
     * Each entry names one placeholder of script, with the user's value and its fallback.
     */
    private List<MiddlewareParameter> parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public String getProgramPath() {
        return programPath;
    }

    public void setProgramPath(String programPath) {
        this.programPath = programPath;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Boolean getRestart() {
        return restart;
    }

    public void setRestart(Boolean restart) {
        this.restart = restart;
    }

    public List<MiddlewareParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<MiddlewareParameter> parameters) {
        this.parameters = parameters;
    }
}
