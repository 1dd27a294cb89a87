/*
 * Holds a three-way option enum: YES, NO or DEFAULT.
 */
package com.bralelor.vm.common.constants;

public class GeneralConstants {
    public enum Options {
        YES, NO,DEFAULT
    }
}
