/*
 * Describes one middleware install definition as a serializable bean: its type, target OS and OS
 * version, script type and text, program path, timeout, restart flag and parameters. It belongs
 * either to a workspace or to an organization, and MiddlewareExample can select rows where either
 * owner column is null. Every setter stores its argument as given, with no trimming or validation.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class Middleware implements Serializable {
    private String id;
    private String name;
    private String type;
    private String os;
    private String osVersion;
    private String scriptType;
    private String programPath;
    /**
     * A boxed Integer, so a missing timeout stays null and is distinct from zero; callers that
     * unbox it must check for null first.
     */
    private Integer timeout;
    /**
     * A Boolean rather than a boolean, so it has three states: true, false and unset (null);
     * unboxing an unset value throws a NullPointerException.
     */
    private Boolean restart;
    private String parameter;
    /**
     * Together with organizationId this names the owner; either may be null, which
     * MiddlewareExample's is-null filters use to find records not tied to a workspace or
     * organization.
     */
    private String workspaceId;
    private String organizationId;
    /**
     * A boxed Long that stays null until set, so readers cannot assume a timestamp is present.
     */
    private Long lastModified;
    /**
     * The script body is kept whole as one string in the bean.
     */
    private String script;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
