/*
 * The Redis publisher and map each get their own RedisTemplate, with string keys and
 * Java-serialized values. Because that template is not a bean, afterPropertiesSet is called by
 * hand. The shared pool is shut down when the context closes.
 */
package com.bralelor.commons.config;

import com.bralelor.commons.server.redis.map.RedisMessageMap;
import com.bralelor.commons.server.redis.subscribe.RedisMessagePublisher;
import com.bralelor.commons.server.service.pushgateway.CloudResourceMetricPusher;
import com.bralelor.commons.utils.CommonThreadPool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the beans the library gives every module
 * (shared thread pool, Redis messaging and map, metrics push gateway, task scheduler).
 */
@Configuration
public class CommonsConfig {

    @Bean(destroyMethod = "shutdown")
    public CommonThreadPool commonThreadPool() {
        CommonThreadPool commonThreadPool = new CommonThreadPool();
        commonThreadPool.setCorePoolSize(10);
        commonThreadPool.setKeepAliveSeconds(3600);
        return commonThreadPool;
    }

    /** Runs the {@code @Scheduled} and {@code @QuartzScheduled} jobs. */
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(10);
        scheduler.setThreadNamePrefix("scheduler-");
        return scheduler;
    }

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        return container;
    }

    @Bean
    public RedisMessagePublisher redisMessagePublisher(RedisConnectionFactory connectionFactory) {
        return new RedisMessagePublisher(jdkTemplate(connectionFactory));
    }

    @Bean
    public RedisMessageMap redisMessageMap(RedisConnectionFactory connectionFactory) {
        return new RedisMessageMap(jdkTemplate(connectionFactory));
    }

    @Bean
    public CloudResourceMetricPusher cloudResourceMetricPusher() {
        return new CloudResourceMetricPusher();
    }

    /** String keys, Java-serialized values. */
    private static RedisTemplate<String, Object> jdkTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new JdkSerializationRedisSerializer());
        template.afterPropertiesSet();
        return template;
    }
}
