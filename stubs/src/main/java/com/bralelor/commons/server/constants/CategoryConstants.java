package com.bralelor.commons.server.constants;

/** Stand-in for the platform's shared library (com.bralelor.commons): dictionary categories. */
public enum CategoryConstants {
    vm_os
}
