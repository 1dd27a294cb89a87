package com.bralelor.quartz;

import com.bralelor.commons.utils.LogUtil;
import com.bralelor.quartz.anno.QuartzScheduled;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's scheduler library (com.bralelor.quartz): finds the {@link QuartzScheduled} methods
 * of all beans and, once the context is up, runs each on Spring's TaskScheduler with its cron; with an initial
 * delay the cron schedule only starts after that delay.
 */
@Component
public class QuartzScheduledProcessor implements BeanPostProcessor, EnvironmentAware, ApplicationListener<ContextRefreshedEvent> {

    private final List<ScheduledMethodRunnable> tasks = new ArrayList<>();
    private final List<QuartzScheduled> annotations = new ArrayList<>();
    private Environment environment;
    private boolean started;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        Map<Method, QuartzScheduled> methods = MethodIntrospector.selectMethods(targetClass,
                (MethodIntrospector.MetadataLookup<QuartzScheduled>) method -> AnnotatedElementUtils.findMergedAnnotation(method, QuartzScheduled.class));
        methods.forEach((method, annotation) -> {
            tasks.add(new ScheduledMethodRunnable(bean, AopUtils.selectInvocableMethod(method, bean.getClass())));
            annotations.add(annotation);
        });
        return bean;
    }

    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        if (started || event.getApplicationContext().getParent() != null) {
            return;
        }
        started = true;
        TaskScheduler scheduler = event.getApplicationContext().getBean(TaskScheduler.class);
        for (int i = 0; i < tasks.size(); i++) {
            ScheduledMethodRunnable task = tasks.get(i);
            QuartzScheduled annotation = annotations.get(i);
            CronTrigger trigger = new CronTrigger(environment.resolveRequiredPlaceholders(annotation.cron()));
            LogUtil.info("scheduling {} with cron {}, initial delay {} ms", task, trigger.getExpression(), annotation.initialDelay());
            if (annotation.initialDelay() > 0) {
                scheduler.schedule(() -> scheduler.schedule(task, trigger), Instant.now().plusMillis(annotation.initialDelay()));
            } else {
                scheduler.schedule(task, trigger);
            }
        }
    }
}
