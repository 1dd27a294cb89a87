package com.bralelor.commons.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the platform's shared library (com.bralelor.commons): Base64 of UTF-8 text. */
public class CodingUtil {

    public static String base64Encoding(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
