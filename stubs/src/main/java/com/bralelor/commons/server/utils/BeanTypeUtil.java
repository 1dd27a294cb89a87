package com.bralelor.commons.server.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import java.lang.reflect.Type;

/** Stand-in for the platform's shared library (com.bralelor.commons): JSON into a generic type. */
public class BeanTypeUtil {

    /** Parses json as {@code T<G>}, e.g. a result wrapper whose data is G. */
    public static <T, G> T fromJson(String json, Class<T> type, Class<G> typeArgument) {
        return JSON.parseObject(json, new ParameterizedTypeImpl(new Type[]{typeArgument}, null, type));
    }
}
