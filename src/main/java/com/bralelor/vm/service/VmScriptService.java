/*
 * Stores OS scripts, records create, update and delete actions in the operation log, and finds a
 * script for a given OS and version by name prefix. Every public method runs in a transaction that
 * is rolled back on any exception. Script.osVersion is a comma-separated version list; saveScript
 * normalises it and getScriptByPrefixKey matches against its entries.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.service.OperationLogService;
import com.bralelor.vm.base.domain.Script;
import com.bralelor.vm.base.domain.ScriptExample;
import com.bralelor.vm.base.mapper.ScriptMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class VmScriptService {

    @Resource
    private ScriptMapper scriptMapper;

    public List<Script> getScript() {
        ScriptExample example = new ScriptExample();
        example.setOrderByClause("os, name");
        return scriptMapper.selectByExampleWithBLOBs(example);
    }

    public Script saveScript(Script script) {
        // Removes repeated versions but does not keep their order: "7,8,7" becomes "7,8" or "8,7".
        script.setOsVersion(StringUtils.join(new HashSet(Arrays.asList(StringUtils.split(script.getOsVersion(), ","))), ","));
        // Only a script without an id gets a new UUID and a lastModified time; an id supplied by
        // the caller is kept as is.
        if(StringUtils.isBlank(script.getId())) {
            script.setId(UUID.randomUUID().toString());
            script.setLastModified(System.currentTimeMillis());
        }
        Script existingScript = scriptMapper.selectByPrimaryKey(script.getId());
        // Whether the script is inserted or updated depends on whether its id already exists in
        // the table, so an unknown caller-supplied id is inserted.
        if(existingScript == null) {
            OperationLogService.log(null, script.getId(), script.getName(), "VM_SCRIPT", "新建", null);
            scriptMapper.insertSelective(script);
        }else {
            OperationLogService.log(null, script.getId(), script.getName(), "VM_SCRIPT", "更新", null);
            scriptMapper.updateByPrimaryKeySelective(script);
        }
        return script;
    }
    public void deleteScript(String id) {
        Script script = scriptMapper.selectByPrimaryKey(id);
        // The log entry needs the stored name, so it is written only for an existing script; the
        // delete itself runs either way.
        if(script != null) {
            OperationLogService.log(null, script.getId(), script.getName(), "VM_SCRIPT", "删除", null);
        }
        scriptMapper.deleteByPrimaryKey(id);
    }

    public Script getScriptByPrefixKey(String os, String osVersion, String key) {
        ScriptExample example = new ScriptExample();
        example.createCriteria().andOsEqualTo(os).andNameLike(key+"%");
        List<Script> sfScripts = scriptMapper.selectByExampleWithBLOBs(example);
        for (Script sfScript : sfScripts) {
            // Versions match only as whole entries: a script with "7,8" matches "8" but not "8.1".
            // The first matching row in query order wins.
            HashSet<String> versions = new HashSet<String>(Arrays.asList(StringUtils.split(sfScript.getOsVersion(), ",")));
            if(versions.contains(osVersion)) {
                return sfScript;
            }
        }
        return null;
    }
}
