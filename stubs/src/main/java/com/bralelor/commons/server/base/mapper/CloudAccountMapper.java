package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.base.domain.CloudAccountExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_account (only the
 * statements the module calls).
 */
public interface CloudAccountMapper {
    int deleteByExample(CloudAccountExample example);

    List<CloudAccount> selectByExample(CloudAccountExample example);

    CloudAccount selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") CloudAccount record, @Param("example") CloudAccountExample example);

    int updateByPrimaryKeySelective(CloudAccount record);
}
