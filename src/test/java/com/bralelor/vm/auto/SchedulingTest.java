/*
 * Checks against the running application that every @QuartzScheduled method in the application's
 * own beans is queued on the shared ThreadPoolTaskScheduler at its cron time. It also checks that
 * the servlet lifecycle listener is registered with the embedded Tomcat and stops logging.
 * quartzJobs reads the annotations from the bean definitions and resolves placeholders in each
 * cron against the environment. unscheduled compares each job's next cron time with the delays in
 * the scheduler queue, using up one queued delay per matched job. The listener test restarts
 * logging afterwards because later tests share the same logger context.
 */
package com.bralelor.vm.auto;

import ch.qos.logback.classic.LoggerContext;
import com.bralelor.quartz.anno.QuartzScheduled;
import com.bralelor.vm.listeners.ApplicationListener;

import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.util.ClassUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every @QuartzScheduled job is scheduled on its cron; the servlet listener. */
class SchedulingTest extends AutoTestSupport {

    @Autowired
    private ServletWebServerApplicationContext applicationContext;
    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;
    @Autowired
    private ConfigurableEnvironment environment;

    /**
     * Record equality lets the test find a job by name, resolved cron and initial delay with
     * contains.
     */
    private record Job(String name, String cron, long initialDelay) {
    }

    private List<Job> quartzJobs() {
        List<Job> jobs = new ArrayList<>();
        for (String name : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(name);
            // Skips beans whose type is unknown and beans outside com.bralelor.vm, so framework
            // beans are not searched.
            if (type == null || !type.getName().startsWith("com.bralelor.vm")) {
                continue;
            }
            // getUserClass unwraps a CGLIB subclass, whose own declared methods would not carry
            // the annotation.
            Class<?> userClass = ClassUtils.getUserClass(type);
            for (Method method : userClass.getDeclaredMethods()) {
                QuartzScheduled scheduled = AnnotatedElementUtils.findMergedAnnotation(method, QuartzScheduled.class);
                if (scheduled != null) {
                    // resolveRequiredPlaceholders throws when a ${...} in the cron has no value,
                    // which fails the test.
                    jobs.add(new Job(userClass.getSimpleName() + "." + method.getName(), environment.resolveRequiredPlaceholders(scheduled.cron()),
                            scheduled.initialDelay()));
                }
            }
        }
        return jobs;
    }

    /** The jobs whose next run the scheduler does not hold at the time their cron gives, within 2 s. */
    private List<String> unscheduled(List<Job> jobs) {
        ZonedDateTime now = ZonedDateTime.now();
        List<Long> delays = new ArrayList<>();
        // The queue is read once per call; a task that is running at that moment is not in the
        // queue, which is why the test retries.
        taskScheduler.getScheduledThreadPoolExecutor().getQueue().forEach(task -> delays.add(((Delayed) task).getDelay(TimeUnit.MILLISECONDS)));
        List<String> missing = new ArrayList<>();
        for (Job job : jobs) {
            // The expected delay is the next cron time minus now: for "0 0/15 * * * ?" at 10:07:30
            // that is 7.5 minutes, 450000 ms.
            long expected = CronExpression.parse(job.cron()).next(now).toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
            // A two-second tolerance covers the time between reading the queue and the cron
            // arithmetic.
            Long match = delays.stream().filter(delay -> Math.abs(delay - expected) < 2000).findFirst().orElse(null);
            if (match == null) {
                missing.add(job.name() + " " + job.cron() + " in " + expected + " ms (queue: " + delays + ")");
            } else {
                // Removing the matched delay stops two jobs with the same cron from both matching
                // one queued task.
                delays.remove(match);
            }
        }
        return missing;
    }

    @Test
    void everyQuartzScheduledJobIsScheduledOnItsCron() throws Exception {
        List<Job> jobs = quartzJobs();
        // Fixes the number of annotated methods at 11, so adding or removing a job means changing
        // this count.
        assertEquals(11, jobs.size(), jobs.toString());
        assertTrue(jobs.contains(new Job("SyncCloudResourceJob.syncCloudResource", "0 0/30 * * * ?", 60000)), jobs.toString());
        assertTrue(jobs.contains(new Job("SyncIpPoolService.syncIpStatus", "0 0/15 * * * ?", 0)), jobs.toString());

        // a job with an initial delay is on its cron once the delay after the start has passed
        long ready = applicationContext.getStartupDate() + jobs.stream().mapToLong(Job::initialDelay).max().getAsLong();
        // Sleeps only for what is left of the longest initial delay, for example 60000 ms after
        // startup for syncCloudResource.
        Thread.sleep(Math.max(0, ready - System.currentTimeMillis()));
        List<String> missing = unscheduled(jobs);
        // Up to 20 retries two seconds apart, about 40 seconds, before failing with the last list
        // of missing jobs.
        for (int attempt = 0; attempt < 20 && !missing.isEmpty(); attempt++) {
            // the start took a moment after the context's startup date, and a running job is back in the queue when done
            Thread.sleep(2000);
            missing = unscheduled(jobs);
        }
        assertTrue(missing.isEmpty(), "not scheduled: " + missing);
    }

    @Test
    void servletListenerIsRegisteredAndStopsLoggingWhenTheContextGoes() throws Exception {
        // Takes the first child of the Tomcat host as the application's context.
        Context context = (Context) ((TomcatWebServer) applicationContext.getWebServer()).getTomcat().getHost().findChildren()[0];
        ApplicationListener listener = (ApplicationListener) Arrays.stream(context.getApplicationLifecycleListeners())
                .filter(ApplicationListener.class::isInstance).findFirst().orElseThrow(() -> new AssertionError("listener not registered"));

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            // Calls the listener with a null event; the assertion expects this to stop the Logback
            // context.
            listener.contextDestroyed(null);
            assertFalse(loggerContext.isStarted());
        } finally {
            // logging back as the program set it up, for the tests that follow
            LoggingSystem loggingSystem = LoggingSystem.get(getClass().getClassLoader());
            loggerContext.start();
            // Starting the context alone leaves it without appenders, so Spring Boot's logging
            // configuration is reloaded from the environment; the root-logger appender check below
            // confirms it.
            loggingSystem.beforeInitialize();
            loggingSystem.initialize(new LoggingInitializationContext(environment), null, null);
        }
        assertTrue(loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).iteratorForAppenders().hasNext());
        // This line appears in the output only if the reinitialized logging works.
        LoggerFactory.getLogger(getClass()).info("logging restarted after the servlet listener test");
    }
}
