package com.bralelor.commons.utils;

import org.springframework.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): copies same-named bean properties whose raw
 * types fit, so a List of DTOs is copied into a List property of their supertype.
 */
public class BeanUtils {

    public static <T> T copyBean(T target, Object source) {
        for (PropertyDescriptor targetProperty : org.springframework.beans.BeanUtils.getPropertyDescriptors(target.getClass())) {
            Method write = targetProperty.getWriteMethod();
            PropertyDescriptor sourceProperty = org.springframework.beans.BeanUtils.getPropertyDescriptor(source.getClass(), targetProperty.getName());
            Method read = sourceProperty == null ? null : sourceProperty.getReadMethod();
            if (write != null && read != null && ClassUtils.isAssignable(write.getParameterTypes()[0], read.getReturnType())) {
                try {
                    write.invoke(target, read.invoke(source));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot copy property " + targetProperty.getName(), e);
                }
            }
        }
        return target;
    }
}
