package com.bralelor.commons.server.redis.map;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): a map kept in Redis; values are stored
 * Java-serialized under the plain key and expire after the given time.
 */
public class RedisMessageMap {

    private final RedisTemplate<String, Object> redisTemplate;

    public RedisMessageMap(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void put(String key, Object value, long timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, timeout, unit);
    }
}
