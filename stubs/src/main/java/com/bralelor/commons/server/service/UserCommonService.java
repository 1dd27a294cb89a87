package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.User;
import com.bralelor.commons.server.base.mapper.UserMapper;

import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/** Stand-in for the platform's shared library (com.bralelor.commons): users of table user. */
@Service
public class UserCommonService {
    @Resource
    private UserMapper userMapper;

    /** The user's display name, null for an unknown id. */
    public String getUserName(String id) {
        return Optional.ofNullable(userMapper.selectByPrimaryKey(id)).map(User::getName).orElse(null);
    }
}
