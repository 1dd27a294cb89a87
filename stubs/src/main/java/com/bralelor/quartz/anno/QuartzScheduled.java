package com.bralelor.quartz.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's scheduler library (com.bralelor.quartz): runs a bean method on a cron schedule
 * (six fields with seconds; "${...}" setting placeholders allowed), first after initialDelay milliseconds.
 * See {@link com.bralelor.quartz.QuartzScheduledProcessor}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface QuartzScheduled {

    String cron();

    long initialDelay() default 0;
}
