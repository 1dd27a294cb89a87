package com.bralelor.commons.utils;

import com.github.pagehelper.Page;

/** Stand-in for the platform's shared library (com.bralelor.commons): wraps a PageHelper page into a Pager. */
public class PageUtils {

    public static <T> Pager<T> setPageInfo(Page<?> page, T list) {
        return new Pager<>(list, page.getTotal(), page.getPages());
    }
}
