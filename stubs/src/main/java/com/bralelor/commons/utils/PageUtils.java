package com.bralelor.commons.utils;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): wraps a PageHelper page into a Pager. A page
 * started for a query that never ran is cleared, so it does not page the thread's next query.
 */
public class PageUtils {

    public static <T> Pager<T> setPageInfo(Page<?> page, T list) {
        PageHelper.clearPage();
        return new Pager<>(list, page.getTotal(), page.getPages());
    }
}
