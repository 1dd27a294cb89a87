/*
 * Guard helpers that raise an F2CException with a message when an object is null or a string is
 * blank.
 */
package com.bralelor.vm.utils;

import com.bralelor.commons.server.exception.F2CException;

import org.apache.commons.lang3.StringUtils;

/**
 * 非空校验
 *
 */
public class CheckUtils {
    public static void checkNullWithExcetion(Object target, String msg) {
        if (target == null) {
            // A null msg falls back to a default message.
            F2CException.throwException(msg == null ? "发现空参数" : msg);
        }
    }

    public static void checkBlankWithExcetion(String target, String label) {
        if (StringUtils.isBlank(target)) {
            F2CException.throwException(label + " 不能为空");
        }
    }
}
