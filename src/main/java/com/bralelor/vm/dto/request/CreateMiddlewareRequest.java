package com.bralelor.vm.dto.request;

import com.bralelor.vm.base.domain.Middleware;

/**
 * A new middleware.
 */
public class CreateMiddlewareRequest extends Middleware {
}
