/*
 * Stores and looks up SSH key pairs in the keypair table through the generated KeypairMapper.
 * Uploaded and generated pairs get the same treatment before insert: a new UUID id, a name suffix
 * cut from that UUID, workspace and creator taken from the session user, and a creation timestamp.
 * Fingerprints come from KeypairUtil, either computed from the uploaded keys or returned with the
 * generated ones. Listing, single lookup and deletion use the mapper directly, and a whole
 * workspace's pairs can be removed in one call.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.UUIDUtil;
import com.bralelor.vm.base.domain.Keypair;
import com.bralelor.vm.base.domain.KeypairExample;
import com.bralelor.vm.base.domain.KeypairWithBLOBs;
import com.bralelor.vm.base.mapper.KeypairMapper;
import com.bralelor.vm.utils.KeypairUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class KeypairService {

    @Resource
    private KeypairMapper keypairMapper;

    /**
     * Blank filter fields are skipped, so an empty keypair lists every row across workspaces,
     * newest first. The name is matched as a substring. The argument itself must not be null.
     */
    public List<KeypairWithBLOBs> getKeypairs(Keypair keypair) {
        KeypairExample keypairExample = new KeypairExample();
        KeypairExample.Criteria criteria = keypairExample.createCriteria();
        if(StringUtils.isNotBlank(keypair.getName())) {
            criteria.andNameLike("%"+keypair.getName()+"%");
        }
        if(StringUtils.isNotBlank(keypair.getWorkspaceId())) {
            criteria.andWorkspaceIdEqualTo(keypair.getWorkspaceId());
        }
        keypairExample.setOrderByClause("create_time desc");

        return keypairMapper.selectByExampleWithBLOBs(keypairExample);
    }

    public void  deleteKeypair(String id) {
        keypairMapper.deleteByPrimaryKey(id);
    }

    public KeypairWithBLOBs selectKeypairById(String id) {
        return keypairMapper.selectByPrimaryKey(id);
    }

    public void uploadKeypair(KeypairWithBLOBs keypairWithBLOBs) throws Exception {
        // The last 8 characters of the new id are appended to the given name to tell apart pairs
        // with the same name, e.g. "web" with an id ending "1a2b3c4d" becomes "web-1a2b3c4d". A
        // null name becomes "null-…" through string concatenation.
        String uuid = UUIDUtil.newUUID();
        keypairWithBLOBs.setId(uuid);
        keypairWithBLOBs.setName(keypairWithBLOBs.getName() + "-" + StringUtils.substring(uuid, uuid.length() - 8));
        keypairWithBLOBs.setWorkspaceId(SessionUtils.getUser().getWorkspaceId());
        keypairWithBLOBs.setCreateBy(SessionUtils.getUser().getId());
        keypairWithBLOBs.setCreateTime(System.currentTimeMillis());
        // The fingerprint is computed from the supplied public and private key rather than taken
        // from the caller, so any fingerprint set on the input is overwritten.
        String fingerPrint = KeypairUtil.getFingerPrint(keypairWithBLOBs.getPublicKey(), keypairWithBLOBs.getPrivateKey());
        keypairWithBLOBs.setFingerPrint(fingerPrint);
        keypairMapper.insert(keypairWithBLOBs);
    }


    /**
     * Naming and ownership follow uploadKeypair. The map from KeypairUtil is read by the keys
     * "publicKey", "privateKey" and "fingerPrint", and a missing key leaves that column null. The
     * returned object is the inserted record, private key included.
     */
    public KeypairWithBLOBs generateKeypair(String name) throws Exception {
        Map<String, String> keypairMap = KeypairUtil.generateKeypair(name);
        KeypairWithBLOBs keypairWithBLOBs = new KeypairWithBLOBs();
        String uuid = UUIDUtil.newUUID();
        keypairWithBLOBs.setId(uuid);
        keypairWithBLOBs.setName(name + "-" + StringUtils.substring(uuid, uuid.length() - 8));
        keypairWithBLOBs.setWorkspaceId(SessionUtils.getUser().getWorkspaceId());
        keypairWithBLOBs.setCreateBy(SessionUtils.getUser().getId());
        keypairWithBLOBs.setCreateTime(System.currentTimeMillis());
        keypairWithBLOBs.setPublicKey(keypairMap.get("publicKey"));
        keypairWithBLOBs.setPrivateKey(keypairMap.get("privateKey"));
        keypairWithBLOBs.setFingerPrint(keypairMap.get("fingerPrint"));
        keypairMapper.insert(keypairWithBLOBs);
        return keypairWithBLOBs;
    }

    /**
     * 清理项目数据
     * @param workspaceId 项目id
     */
    public void releaseWorkspaceKeypair(String workspaceId) {
        // Deletes every key pair in the workspace with a single delete-by-criteria call, with no
        // per-row lookup.
        KeypairExample example = new KeypairExample();
        example.createCriteria().andWorkspaceIdEqualTo(workspaceId);
        keypairMapper.deleteByExample(example);
    }



}
