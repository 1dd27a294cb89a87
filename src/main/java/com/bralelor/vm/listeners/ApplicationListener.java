/*
 * Servlet context listener that does nothing on startup and stops the Logback logger context when
 * the web context is destroyed.
 */
package com.bralelor.vm.listeners;

import ch.qos.logback.classic.LoggerContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.LoggerFactory;

public class ApplicationListener implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent sce) {

    }
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The cast requires Logback as the SLF4J backend.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.stop();
    }
}
