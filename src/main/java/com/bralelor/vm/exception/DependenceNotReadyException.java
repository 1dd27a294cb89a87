/*
 * Unchecked exception that always carries the fixed message "Dependence Not Ready" and takes no
 * cause.
 */
package com.bralelor.vm.exception;

public class DependenceNotReadyException extends RuntimeException {
    public DependenceNotReadyException() {
        super("Dependence Not Ready");
    }
}
