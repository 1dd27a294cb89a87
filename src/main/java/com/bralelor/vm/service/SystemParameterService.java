/*
 * Reads and writes the VM expiry-notice policy as key/value rows in the system parameter table,
 * and also looks up any parameter by key. getExpirePolicy loads the five expiry keys and reshapes
 * them through a JSON object into an ExpirePolicyRequest. update validates a request, then writes
 * each non-null field back under its key as a string. keyMapping links stored keys to request
 * property names, and the string forms that update writes are the ones buildFromSystemParameter
 * parses back.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.SystemParameter;
import com.bralelor.commons.server.base.domain.SystemParameterExample;
import com.bralelor.commons.server.base.mapper.SystemParameterMapper;
import com.bralelor.commons.server.exception.F2CException;
import com.bralelor.vm.dto.request.ExpirePolicyRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction that rolls back on any exception, so a failed write in
 * update also undoes the keys already written in that call.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SystemParameterService {
    /**
     * Used with String.matches, so the whole address must fit: a local part of word characters and
     * the listed symbols, optionally dot-separated, then '@' and one or more dotted domain labels
     * that each start and end with a word character.
     */
    private final static String EMAIL_PATTERN =
            "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\." +
                    "[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";
    /**
     * Maps each stored parameter key to the ExpirePolicyRequest property that holds it; its key
     * set also decides which rows getExpirePolicy loads.
     */
    private static Map<String, String> keyMapping = new ConcurrentHashMap<>();

    static {
        keyMapping.put("vm.expire.operation", "expireOperation");
        keyMapping.put("vm.expire.notice.day", "expireNoticeDay");
        keyMapping.put("vm.expire.notice.all", "expireNoticeAll");
        keyMapping.put("vm.expire.notice.user", "expireNoticeUser");
        keyMapping.put("vm.expire.notice.other", "expireNoticeOthers");
    }

    @Resource
    private SystemParameterMapper systemParameterMapper;

    public ExpirePolicyRequest getExpirePolicy() {
        SystemParameterExample systemParameterExample = new SystemParameterExample();
        // All expiry keys are fetched in one query; when none are stored, the caller gets a
        // request with every field unset rather than null.
        systemParameterExample.createCriteria().andParamKeyIn(Arrays.asList(keyMapping.keySet().toArray(new String[0])));
        List<SystemParameter> systemParameters = systemParameterMapper.selectByExample(systemParameterExample);
        if (CollectionUtils.isEmpty(systemParameters)) {
            return new ExpirePolicyRequest();
        }
        return buildFromSystemParameter(systemParameters);
    }

    public void update(ExpirePolicyRequest request) {
        // Validation runs before any write and may replace expireNoticeOthers with trimmed
        // addresses, so the trimmed list is what gets stored.
        valid(request);
        // Null fields are skipped, so a partial request leaves the other keys as they are; lists
        // are stored via String.valueOf, e.g. days [1, 3] become "[1, 3]".
        if (request.getExpireOperation() != null) {
            updateInternal(buildSystemParameter("vm.expire.operation", String.valueOf(request.getExpireOperation())));
        }
        if (request.getExpireNoticeDay() != null) {
            updateInternal(buildSystemParameter("vm.expire.notice.day", String.valueOf(request.getExpireNoticeDay())));
        }
        if (request.getExpireNoticeAll() != null) {
            updateInternal(buildSystemParameter("vm.expire.notice.all", String.valueOf(request.getExpireNoticeAll())));
        }
        if (request.getExpireNoticeUser() != null) {
            updateInternal(buildSystemParameter("vm.expire.notice.user", String.valueOf(request.getExpireNoticeUser())));
        }
        if (request.getExpireNoticeOthers() != null) {
            updateInternal(buildSystemParameter("vm.expire.notice.other", String.valueOf(request.getExpireNoticeOthers())));
        }
    }


    private void updateInternal(SystemParameter systemParameter) {
        // Updates only non-null columns of the row matched by its key and never inserts, so each
        // key's row must already exist for its value to be saved.
        systemParameterMapper.updateByPrimaryKeySelective(systemParameter);
    }


    private ExpirePolicyRequest buildFromSystemParameter(List<SystemParameter> systemParameters) {
        Map<String, String> map = new HashMap<>();
        systemParameters.forEach(systemParameter -> {
            // Keys are renamed to request property names; if two rows share a key, the later row
            // overwrites the earlier one.
            String s = map.put(keyMapping.get(systemParameter.getParamKey()), systemParameter.getParamValue());
        });
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(map));
        // The day list was stored as text such as "[1, 3]"; getJSONArray parses it into an array
        // so toJavaObject can bind it to the list property.
        jsonObject.put("expireNoticeDay", jsonObject.getJSONArray("expireNoticeDay"));
        String expireNoticeOthers = jsonObject.getString("expireNoticeOthers");
        jsonObject.remove("expireNoticeOthers");
        ExpirePolicyRequest expirePolicyRequest = JSON.toJavaObject(jsonObject, ExpirePolicyRequest.class);
        if (StringUtils.isNotEmpty(expireNoticeOthers) && StringUtils.isNotEmpty(expireNoticeOthers = expireNoticeOthers.replace("[", "").replace("]", "").trim())) {
            expirePolicyRequest.setExpireNoticeOthers(Arrays.asList(expireNoticeOthers.split("\\s*,\\s*")));
        }
        return expirePolicyRequest;
    }

    private void valid(ExpirePolicyRequest request) {
        if (CollectionUtils.isNotEmpty(request.getExpireNoticeOthers())) {
            request.setExpireNoticeOthers(request.getExpireNoticeOthers().stream().map(String::trim).collect(Collectors.toList()));
            // The limit applies to the stored form, brackets and ", " separators included: two
            // 10-character addresses give 24 characters.
            if (String.valueOf(request.getExpireNoticeOthers()).length() > 255) {
                F2CException.throwException("其他用户邮箱内容不能超过255个字符");
            }
            for (String email : request.getExpireNoticeOthers()) {
                if (!email.matches(EMAIL_PATTERN)) {
                    F2CException.throwException(String.format("邮箱%s不合法", email));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(request.getExpireNoticeDay())) {
            // Every day count must be positive; any exception from the comparison, such as
            // unboxing a null element, also counts as invalid.
            if (request.getExpireNoticeDay().stream().anyMatch(value -> {
                try {
                    return value <= 0;
                } catch (Throwable e) {
                    return true;
                }
            })) {
                F2CException.throwException("到期前提醒天数存在不合法字符");
            }
        }
    }

    private SystemParameter buildSystemParameter(String key, String value) {
        SystemParameter systemParameter = new SystemParameter();
        systemParameter.setParamKey(key);
        systemParameter.setParamValue(value);
        // Type is always "text" and is written along with the value, since the selective update
        // includes every non-null column.
        systemParameter.setType("text");
        return systemParameter;
    }


    /**
     * Returns the first matching row's value, or null when no row has the key.
     */
    public String selectParameterByKey(String key) {
        SystemParameterExample example = new SystemParameterExample();
        example.createCriteria().andParamKeyEqualTo(key);
        List<SystemParameter> systemParameters = systemParameterMapper.selectByExample(example);
        if (systemParameters.size() > 0) {
            return systemParameters.get(0).getParamValue();
        }
        return null;
    }

    public String selectParameterByKeyWithDefault(String key, String defaultVal) {
        String result = selectParameterByKey(key);
        // A stored row whose value is null also yields defaultVal, not just a missing key.
        if (result == null) {
            return defaultVal;
        }
        return result;
    }

}
