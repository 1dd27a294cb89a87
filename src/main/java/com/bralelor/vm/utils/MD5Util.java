/*
 * Wraps Spring's DigestUtils to give a 32-character MD5 digest string; a null text fails with a
 * NullPointerException.
 */
package com.bralelor.vm.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String MD5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
