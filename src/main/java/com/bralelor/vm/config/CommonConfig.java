/*
 * Loads configuration properties and defines the shared worker pools for this module. The three
 * property sources are all optional, so a missing bundled or external file does not stop startup.
 * After every context refresh, the account sync in AccountService is started; a failure is only
 * logged, so the application still comes up. The four pool beans are told apart by their method
 * names. Spring calls shutdown on each pool when the context closes.
 */
package com.bralelor.vm.config;

import com.bralelor.commons.utils.CommonThreadPool;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.service.AccountService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * For keys defined in more than one file, Spring lets later sources override earlier ones, so the
 * external file wins over the classpath files.
 */
@PropertySource(value = {"classpath:properties/global.properties",
        "classpath:properties/quartz.properties",
        "file:/opt/bralelor/conf/bralelor.properties"}, encoding = "UTF-8", ignoreResourceNotFound = true)
@Configuration
public class CommonConfig {

    @EventListener
    public void initCloudAccountSync(ContextRefreshedEvent event) {
        // ContextRefreshedEvent can fire on every refresh, and the sync runs each time it does.
        // Any exception is caught here so it cannot abort the refresh.
        try {
            ApplicationContext applicationContext = event.getApplicationContext();
            applicationContext.getBean(AccountService.class).initCloudAccountSync();
        } catch (Exception e) {
            LogUtil.error( "项目启动后重新同步云账号失败，" + e.getMessage());
        }
    }

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool vsphereCacheThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(10);
        // A keep-alive of 3600 seconds is one hour.
        commonThreadPool.setKeepAliveSeconds(3600);
        return commonThreadPool;
    }

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool handleOrderThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(10);
        // This pool keeps its threads alive for only 360 seconds, six minutes, unlike the one-hour
        // pools around it.
        commonThreadPool.setKeepAliveSeconds(360);
        return commonThreadPool;
    }

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool monitorAccountThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(20);
        commonThreadPool.setKeepAliveSeconds(3600);
        return commonThreadPool;
    }

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool cloudServerOperationThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(6);
        commonThreadPool.setKeepAliveSeconds(3600);
        return commonThreadPool;
    }

}
