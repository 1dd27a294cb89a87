/*
 * Whether a product group's permission list works as a whitelist or a blacklist.
 */
package com.bralelor.vm.common.constants;

public enum ProductGroupPermissionMode {
    WHITELIST,
    BLACKLIST
}
