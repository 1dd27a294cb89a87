/*
 * Parses a JSON string into OrderCustomData with fastjson, setting only the fields that are
 * present and non-empty: expiry type and time, remark, selected middleware and advance options.
 * Empty input is logged and rethrown as IllegalArgumentException. Any parse or field-conversion
 * error is handled the same way, with the raw text in the message.
 */
package com.bralelor.vm.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.dto.request.OrderCustomData;

import org.apache.commons.lang3.StringUtils;

public class OrderCustomDataConverter {

    public static OrderCustomData convert(String text) {
        if (StringUtils.isEmpty(text)) {
            LogUtil.error("OrderCustomData参数为空");
            throw new IllegalArgumentException("OrderCustomData参数为空");
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(text);
        } catch (Exception e) {
            LogUtil.error("OrderCustomData解析json错误:" + text, e);
            throw new IllegalArgumentException("OrderCustomData解析json错误:" + text, e);
        }
        OrderCustomData customData = new OrderCustomData();
        try {
            // Each key is first tested through getString, so a missing key or an empty string
            // leaves that setter uncalled and the default stays.
            if (!StringUtils.isEmpty(jsonObject.getString("expiredTimeType"))) {
                customData.setExpiredTimeType(OrderCustomData.ExpiredTimeType.create(jsonObject.getString("expiredTimeType")));
            }
            if (!StringUtils.isEmpty(jsonObject.getString("expiredTime"))) {
                // A value that cannot be read as a long throws and reaches the catch below.
                customData.setExpiredTime(jsonObject.getLong("expiredTime"));
            }
            if (!StringUtils.isEmpty(jsonObject.getString("remark"))) {
                customData.setRemark(jsonObject.getString("remark"));
            }
            // getString on an array yields its JSON text, so an empty array "[]" still passes this
            // test and sets an empty list.
            if (!StringUtils.isEmpty(jsonObject.getString("selectMiddlewareList"))) {
                JSONArray selectMiddlewareList = jsonObject.getJSONArray("selectMiddlewareList");
                customData.setSelectMiddlewareList(selectMiddlewareList.toJavaList(OrderCustomData.Middleware.class));
            }
            if (!StringUtils.isEmpty(jsonObject.getString("advanceOptions"))) {
                JSONArray advanceOptions = jsonObject.getJSONArray("advanceOptions");
                customData.setAdvanceOptions(advanceOptions.toJavaList(String.class));
            }
        } catch (Exception e) {
            LogUtil.error("OrderCustomData解析json错误:" + text, e);
            throw new IllegalArgumentException("OrderCustomData解析json错误:" + text, e);
        }
        return customData;
    }
}
