package com.bralelor.commons.utils;

/** Stand-in for the platform's shared library (com.bralelor.commons): copies same-named bean properties. */
public class BeanUtils {

    public static <T> T copyBean(T target, Object source) {
        org.springframework.beans.BeanUtils.copyProperties(source, target);
        return target;
    }
}
