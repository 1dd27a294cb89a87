package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.CloudServerCredential;
import com.bralelor.commons.server.base.domain.CloudServerCredentialExample;
import com.bralelor.commons.server.base.domain.CloudServerExample;
import com.bralelor.commons.server.base.mapper.CloudServerCredentialMapper;
import com.bralelor.commons.server.base.mapper.CloudServerMapper;
import com.bralelor.commons.server.model.CloudServerManageInfoDTO;
import com.bralelor.commons.utils.UUIDUtil;

import javax.annotation.Resource;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): reads and updates of table cloud_server (and
 * the login credentials in cloud_server_credential). Not a bean itself: the module's CloudServerService extends it.
 */
public class CloudServerCommonService {
    @Resource
    private CloudServerMapper cloudServerMapper;
    @Resource
    private CloudServerCredentialMapper cloudServerCredentialMapper;

    public CloudServer get(String id) {
        return cloudServerMapper.selectByPrimaryKey(id);
    }

    public void updateCloudServerStatus(String instanceUuid, String status) {
        CloudServer record = new CloudServer();
        record.setInstanceStatus(status);
        record.setUpdateTime(System.currentTimeMillis());
        CloudServerExample example = new CloudServerExample();
        example.createCriteria().andInstanceUuidEqualTo(instanceUuid);
        cloudServerMapper.updateByExampleSelective(record, example);
    }

    public void updateCloudServerOwner(String workspaceId, String id) {
        CloudServer record = new CloudServer();
        record.setId(id);
        record.setWorkspaceId(workspaceId);
        record.setUpdateTime(System.currentTimeMillis());
        cloudServerMapper.updateByPrimaryKeySelective(record);
    }

    /**
     * Writes the fields given (null ones are kept). Credentials, when given, replace the server's stored ones.
     */
    public void updateCloudServerManageMentInfo(String id, CloudServerManageInfoDTO info) {
        long now = System.currentTimeMillis();
        CloudServer record = new CloudServer();
        record.setId(id);
        record.setManagementIp(info.getManagementIp());
        record.setManagementPort(info.getManagementPort());
        record.setOs(info.getOs());
        record.setOsVersion(info.getOsVersion());
        record.setUpdateTime(now);
        cloudServerMapper.updateByPrimaryKeySelective(record);
        if (info.getCredentials() != null) {
            CloudServerCredentialExample example = new CloudServerCredentialExample();
            example.createCriteria().andCloudServerIdEqualTo(id);
            cloudServerCredentialMapper.deleteByExample(example);
            for (CloudServerCredential credential : info.getCredentials()) {
                credential.setId(UUIDUtil.newUUID());
                credential.setCloudServerId(id);
                credential.setCreateTime(now);
                cloudServerCredentialMapper.insertSelective(credential);
            }
        }
    }
}
