package com.bralelor.vm;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest
class ApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Test
    void startsAgainstMariaDbAndRedis() {
        assertEquals(1, jdbcTemplate.queryForObject("select 1", Integer.class));
        assertEquals("PONG", redisTemplate.getConnectionFactory().getConnection().ping());
    }
}
