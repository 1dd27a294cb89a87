/*
 * Order constants: the order ID prefix, the separator string for cart order IDs, and enums for
 * order status, order type and order item type.
 */
package com.bralelor.vm.common.constants;

public class OrderConstants {
    public static final String ORDER_ID_PREFIX = "vm" ;
    public static final String CART_ORDER_ID_SEPARATE = "+" ;

    public enum Status {
        DRAFT,
        UNCHECKED,
        APPROVED,
        FINISHED,
        TERMINATED,
        CANCELED,
        REJECTED,
        PROCESSING,
        ERROR,
        WARNING
    }

    public enum Type {
        CREATE,
        UPDATE,
        DELETE,
        SERVER_EXPIRE_UPDATE,
        DISK_UPDATE,
        CLUSTER,
        VM_CLONE,
        DEPLOY_MIDDLEWARE
    }

    /**
     * These constants are lower-case, so name() returns strings such as vm_create or disk_update.
     */
    public enum OrderItemType {
        vm_create,
        vm_update,
        vm_start,
        vm_stop,
        disk_update,
        execute_script,
        ops_script,
        vm_clone
    }
}
