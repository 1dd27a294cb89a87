/*
 * Extends ProductWithBLOBs with a list of Middleware. The list reference is stored and returned as
 * given and starts null until set.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.Middleware;
import com.bralelor.vm.base.domain.ProductWithBLOBs;

import java.util.List;

public class ProductWithMiddlewareListDTO extends ProductWithBLOBs {

    private List<Middleware> middlewareList;

    public List<Middleware> getMiddlewareList() {
        return middlewareList;
    }

    public void setMiddlewareList(List<Middleware> middlewareList) {
        this.middlewareList = middlewareList;
    }
}
