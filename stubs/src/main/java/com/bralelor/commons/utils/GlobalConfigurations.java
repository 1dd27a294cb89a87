package com.bralelor.commons.utils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): global switches read from the Spring
 * settings. Release mode is the setting {@code bralelor.release-mode} (default false).
 */
@Component
public class GlobalConfigurations implements EnvironmentAware {

    private static Environment environment;

    @Override
    public void setEnvironment(Environment env) {
        environment = env;
    }

    public static boolean isReleaseMode() {
        return environment != null && environment.getProperty("bralelor.release-mode", Boolean.class, false);
    }
}
