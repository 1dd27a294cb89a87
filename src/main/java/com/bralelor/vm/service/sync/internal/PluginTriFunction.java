package com.bralelor.vm.service.sync.internal;

import com.bralelor.sdk.PluginException;

/**
 * Represents a function that accepts two arguments and produces a result.
 *
 * @param <T> the type of the first argument to the function
 * @param <N> the type of the second argument to the function
 * @param <R> the type of the result of the function
 */
@FunctionalInterface
public interface PluginTriFunction<T, N, R> {

    /**
     * Applies this function to the given arguments.
     *
     * @param t the first function argument
     * @param n the second function argument
     * @return the function result
     */
    R apply(T t, N n) throws PluginException;
}
