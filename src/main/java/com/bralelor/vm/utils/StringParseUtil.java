/*
 * Fills ${name} placeholders in a template from a parameter map using Spring's property resolver,
 * and falls back to the unchanged template when resolution fails.
 */
package com.bralelor.vm.utils;

import com.bralelor.commons.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySourcesPropertyResolver;

/**
 * 模版解析工具类
 *
 */
public class StringParseUtil {

    /**
     * Shared by every call: the resolver reads whichever map currently sits under the name param.
     */
    private static MutablePropertySources propertySources = new MutablePropertySources();
    private static PropertyResolver resolver = new PropertySourcesPropertyResolver(propertySources);

    static {
        // Registers an empty param source so that the first replace call has an entry to swap.
        propertySources.addFirst(new MapPropertySource("param", new HashMap<>()));
    }

    /**
     * Synchronized because each call swaps the shared source and then resolves. Without the lock,
     * concurrent calls could resolve against another caller's map.
     */
    private static synchronized String mergeStringToHtml(String template, Map<String, Object> params) {
        propertySources.replace("param", new MapPropertySource("param", params));
        return resolver.resolveRequiredPlaceholders(template);
    }

    /**
     * 逐个替换 ${field}
     * @param params 参数映射
     */
    public static String merge2String(String template, Map<String, Object> params) {
        String ret;
        try {
            ret = mergeStringToHtml(template, params);
        } catch (Exception e) {
            // An unresolvable placeholder makes resolveRequiredPlaceholders throw, so "Hi ${user}"
            // with an empty map comes back as "Hi ${user}".
            ret = template;
            LogUtil.error("failed to merge2String: " + template, e);
        }
        return ret;
    }
}
