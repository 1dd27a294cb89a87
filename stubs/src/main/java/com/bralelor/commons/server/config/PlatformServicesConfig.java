package com.bralelor.commons.server.config;

import com.bralelor.commons.server.service.CloudAccountService;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the plain RestTemplate for remote hosts
 * ("remoteRestTemplate", not load-balanced) and the name "cloudAccountService" for the module's bean that extends
 * CloudAccountService (the most complete account service).
 */
@Configuration
public class PlatformServicesConfig {

    @Bean
    public RestTemplate remoteRestTemplate() {
        return new RestTemplate();
    }

    @Bean
    public static BeanFactoryPostProcessor cloudAccountServiceName() {
        return beanFactory -> {
            String[] names = beanFactory.getBeanNamesForType(CloudAccountService.class, false, false);
            if (names.length == 1 && !"cloudAccountService".equals(names[0])) {
                beanFactory.registerAlias(names[0], "cloudAccountService");
            }
        };
    }
}
