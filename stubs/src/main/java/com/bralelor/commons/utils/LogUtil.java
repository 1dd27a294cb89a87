package com.bralelor.commons.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): static logging over SLF4J, logged under the
 * calling class.
 */
public class LogUtil {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static Logger getLogger() {
        Class<?> caller = WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c != LogUtil.class).findFirst().orElse(LogUtil.class));
        return LoggerFactory.getLogger(caller);
    }

    public static void debug(String msg) {
        getLogger().debug(msg);
    }

    public static void debug(String msg, Throwable t) {
        getLogger().debug(msg, t);
    }

    public static void info(String msg) {
        getLogger().info(msg);
    }

    public static void info(String format, Object... args) {
        getLogger().info(format, args);
    }

    public static void warn(String msg) {
        getLogger().warn(msg);
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            getLogger().error(((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            getLogger().error(String.valueOf(msg));
        }
    }

    public static void error(String msg, Throwable t) {
        getLogger().error(msg, t);
    }

    public static void error(String format, Object... args) {
        getLogger().error(format, args);
    }

    public static String getExceptionDetailsToStr(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
