/*
 * Looks up list elements without throwing, either by position or by the first match whose
 * extracted key equals a value. It returns null when the list is null or empty, the position is
 * past the end, or the value sought is null.
 */
package com.bralelor.vm.utils;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.lang.Nullable;

public class AccessListHelper {

    @Nullable
    public static <T> T getFirstElement(List<T> list) {
        return getElement(list, 0);
    }

    @Nullable
    private static <T> T getElement(List<T> list, int index) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        if (list.size() - 1 < index) {
            return null;
        }
        return list.get(index);
    }

    @Nullable
    public static <T, U> T getElement(List<T> list, Function<T, U> function, @Nullable U value) {
        if (CollectionUtils.isEmpty(list) || value == null) {
            return null;
        }
        // findAny is used, so when several elements share the key, which one is returned is not
        // fixed by this method.
        return list.stream()
                .filter(element -> value.equals(function.apply(element)))
                .findAny().orElse(null);
    }
}
