/*
 * Defines the pingIpThreadPool bean, with five core threads and a one-hour keep-alive; Spring
 * shuts it down when the context closes.
 */
package com.bralelor.vm.config;

import com.bralelor.commons.utils.CommonThreadPool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ThreadPoolConfig {

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool pingIpThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(5);
        commonThreadPool.setKeepAliveSeconds(3600);
        return commonThreadPool;
    }
}
