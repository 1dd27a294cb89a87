package com.bralelor.commons.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a thread pool with an unbounded queue;
 * idle threads end after the keep-alive time.
 */
public class CommonThreadPool {

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new CustomizableThreadFactory("common-pool-"));

    public CommonThreadPool() {
        executor.allowCoreThreadTimeOut(true);
    }

    public void setCorePoolSize(Integer corePoolSize) {
        if (corePoolSize > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(corePoolSize);
            executor.setCorePoolSize(corePoolSize);
        } else {
            executor.setCorePoolSize(corePoolSize);
            executor.setMaximumPoolSize(corePoolSize);
        }
    }

    public void setKeepAliveSeconds(Integer keepAliveSeconds) {
        executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task without waiting for it. If it fails, or has not finished after the timeout, the fallback
     * receives the exception (a TimeoutException for the timeout).
     */
    public void addTask(Runnable task, Function<Exception, Object> fallback, int timeout, TimeUnit unit) {
        CompletableFuture.runAsync(task, executor).orTimeout(timeout, unit).exceptionally(e -> {
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            fallback.apply(cause instanceof Exception ? (Exception) cause : new ExecutionException(cause));
            return null;
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
