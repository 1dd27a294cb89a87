/*
 * Five nullable filter properties with plain accessors and no checks; nothing here links them to
 * one another.
 */
package com.bralelor.vm.dto.request;

import java.util.List;

/**
 * Filter of the middleware list.
 */
public class MiddlewareRequest {

    private String name;
    private String os;
    private String type;
    /**
     * Kept apart from type: setting one leaves the other as it was, so a caller may fill one, both
     * or neither. The setter stores the caller's list by reference, so later changes to that list
     * show through here.
     */
    private List<String> types;
    private String scriptType;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }
}
