package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.Notification;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Stand-in for the platform's shared library (com.bralelor.commons): in-app notifications, one row of table notification per receiver. */
@Service
public class NotificationService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    public void add(Notification notification, List<String> receivers) {
        long now = System.currentTimeMillis();
        jdbcTemplate.batchUpdate("INSERT INTO notification (id, title, content, type, receiver, create_time) VALUES (?, ?, ?, ?, ?, ?)",
                receivers.stream().map(receiver -> new Object[]{UUIDUtil.newUUID(), notification.getTitle(),
                        notification.getContent(), notification.getType(), receiver, now}).collect(Collectors.toList()));
    }
}
