package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): plugin kinds. */
public class PluginConstants {

    public enum Type {
        infrastructure, container
    }
}
