package com.bralelor.commons.server.base.mapper;

import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.base.domain.CloudServerCredentialExample;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): mapper of table cloud_server_credential (only
 * the statements the module calls).
 */
public interface CloudServerCredentialMapper {
    int deleteByExample(CloudServerCredentialExample example);

    int insertSelective(CloudServerCredential record);

    List<CloudServerCredential> selectByExample(CloudServerCredentialExample example);

    int updateByExampleSelective(@Param("record") CloudServerCredential record, @Param("example") CloudServerCredentialExample example);
}
