package com.bralelor.commons.utils;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): names a class attribute (and sub-attribute)
 * whose stored value is encrypted.
 */
public class EncryptConfig {
    private final String className;
    private final String attrName;
    private final String subAttrName;

    public EncryptConfig(String className, String attrName, String subAttrName) {
        this.className = className;
        this.attrName = attrName;
        this.subAttrName = subAttrName;
    }
}
