/*
 * Boots the Spring application with component scanning over the whole com.bralelor package tree
 * and scheduled tasks enabled, and adds one servlet listener to the embedded container.
 */
package com.bralelor.vm;

import com.bralelor.vm.listeners.ApplicationListener;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 虚拟机自服务模块启动类
 */
@SpringBootApplication(scanBasePackages = "com.bralelor")
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * The listener is created with new here and handed to the servlet container through this
     * registration bean.
     */
    @Bean
    public ServletListenerRegistrationBean<ApplicationListener> applicationListener() {
        return new ServletListenerRegistrationBean<>(new ApplicationListener());
    }
}
