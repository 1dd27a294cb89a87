package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.User;
import com.bralelor.commons.server.base.domain.UserExample;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table user (only the statements the
 * module calls).
 */
public interface UserMapper {
    List<User> selectByExample(UserExample example);

    User selectByPrimaryKey(String id);

    int updateByPrimaryKey(User record);
}
