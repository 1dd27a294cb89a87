/*
 * Whether a product group permission targets an organization or a workspace.
 */
package com.bralelor.vm.common.constants;

public enum  ProductGroupPermissionType {
    ORGANIZATION,
    WORKSPACE
}
