/*
 * Key, user value and fallback for one script placeholder.
 */
package com.bralelor.vm.dto;

/**
 * One ${{key}} placeholder of a middleware script; a blank value falls back to defaultValue.
 */
public class MiddlewareParameter {

    /**
     * The name inside the placeholder. For the key port, the script text reads ${{port}}.
     */
    private String key;
    private String value;
    private String defaultValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
