package com.bralelor.commons.server.redis.subscribe;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): publishes Java-serialized objects on a Redis
 * channel (the subscribers read the message body with an ObjectInputStream).
 */
public class RedisMessagePublisher {

    private final RedisTemplate<String, Object> redisTemplate;

    public RedisMessagePublisher(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void publish(String channel, Object message) {
        redisTemplate.convertAndSend(channel, message);
    }
}
