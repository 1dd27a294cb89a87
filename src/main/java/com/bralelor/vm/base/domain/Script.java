/*
 * Holds a script with its name, target os, os version, a Long last-modified value and the script
 * text, as a serializable bean. Unlike the other beans here, its setters store strings exactly as
 * given, without trimming. Leading whitespace and trailing newlines in the script text are
 * therefore kept.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class Script implements Serializable {
    private String id;
    private String name;
    private String os;
    private String osVersion;
    private Long lastModified;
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
