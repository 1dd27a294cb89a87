/*
 * Holds the custom data of a virtual machine order: an expiry type and time, selected middleware
 * with their parameters, a remark, and the approval step IDs chosen in advanced options. Jackson
 * can build it from one String through the @JsonCreator constructor, which parses the text with
 * OrderCustomDataConverter and copies the result field by field. ExpiredTimeType.create turns day
 * counts or names into expiry types.
 */
package com.bralelor.vm.dto.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.bralelor.vm.utils.OrderCustomDataConverter;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class OrderCustomData {

    public enum ExpiredTimeType {
        WEEK, // 1周

        MONTH, // 1月

        THREE_MONTH, // 90天

        HALF_YEAR, // 半年

        YEAR, // 1年

        CUSTOM, // 自定义

        NEVER; // 永不

        /**
         * Checks the fixed day strings first, then the words never and custom, then any constant
         * name ignoring case. For example, "30" gives MONTH and "half_year" gives HALF_YEAR, while
         * null or "60" throws IllegalArgumentException with no message.
         */
        public static ExpiredTimeType create(String days) {
            if (days == null) {
                throw new IllegalArgumentException();
            }

            // Matching is exact apart from case, so "07", or " 7" with a leading space, does not
            // match and falls through.
            if ("7".equalsIgnoreCase(days)) {
                return WEEK;
            }

            if ("30".equalsIgnoreCase(days)) {
                return MONTH;
            }

            if ("90".equalsIgnoreCase(days)) {
                return THREE_MONTH;
            }

            if ("180".equalsIgnoreCase(days)) {
                return HALF_YEAR;
            }

            if ("365".equalsIgnoreCase(days)) {
                return YEAR;
            }

            if ("never".equalsIgnoreCase(days)) {
                return NEVER;
            }

            if ("custom".equalsIgnoreCase(days)) {
                return CUSTOM;
            }

            // Reached for names such as WEEK or three_month; the text is not trimmed here either.
            for (ExpiredTimeType value : ExpiredTimeType.values()) {
                if (value.name().equalsIgnoreCase(days)) {
                    return value;
                }
            }

            throw new IllegalArgumentException();
        }

    }

    /**
     * Separate from the domain Middleware used by other requests; it holds only an ID and the
     * parameters chosen for it.
     */
    public static class Middleware {
        @ApiModelProperty(value = "中间件ID", required = true)
        private String id;

        private List<MiddlewareParam> parameters;

        public static class MiddlewareParam {
            @ApiModelProperty(value = "参数key", required = true)
            private String key;
            @ApiModelProperty("参数值")
            private String value;
            /**
             * The label asks for value or defaultValue to be present, but nothing here enforces
             * that, so both may be null.
             */
            @ApiModelProperty("参数默认值，参数值与参数默认值至少存在一个")
            private String defaultValue;

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getDefaultValue() {
                return defaultValue;
            }

            public void setDefaultValue(String defaultValue) {
                this.defaultValue = defaultValue;
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<MiddlewareParam> getParameters() {
            return parameters;
        }

        public void setParameters(List<MiddlewareParam> parameters) {
            this.parameters = parameters;
        }
    }

    @ApiModelProperty("到期时间类型")
    private ExpiredTimeType expiredTimeType;

    @ApiModelProperty("中间件")
    private List<Middleware> selectMiddlewareList;

    /**
     * The label makes this required unless the type is never, but no check here ties it to
     * expiredTimeType.
     */
    @ApiModelProperty("到期时间，到期时间非never时必填")
    private Long expiredTime;

    @ApiModelProperty("虚拟机备注")
    private String remark;

    @ApiModelProperty("高级选项配置的审批环节ID")
    private List<String> advanceOptions;

    public ExpiredTimeType getExpiredTimeType() {
        return expiredTimeType;
    }

    public void setExpiredTimeType(ExpiredTimeType expiredTimeType) {
        this.expiredTimeType = expiredTimeType;
    }

    public List<Middleware> getSelectMiddlewareList() {
        return selectMiddlewareList;
    }

    public void setSelectMiddlewareList(List<Middleware> selectMiddlewareList) {
        this.selectMiddlewareList = selectMiddlewareList;
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<String> getAdvanceOptions() {
        return advanceOptions;
    }

    public void setAdvanceOptions(List<String> advanceOptions) {
        this.advanceOptions = advanceOptions;
    }

    /**
     * Needed because declaring the String constructor removes the implicit no-argument one, which
     * field-by-field construction relies on.
     */
    public OrderCustomData() {
    }

    @JsonCreator
    public OrderCustomData(String json) {
        // The converter returns a separate instance whose fields are copied below. A field added
        // to the class must also be copied here or it is lost, and a null result fails at the
        // first getter with NullPointerException.
        OrderCustomData data = OrderCustomDataConverter.convert(json);

        setSelectMiddlewareList(data.getSelectMiddlewareList());

        setExpiredTime(data.getExpiredTime());

        setRemark(data.getRemark());

        setExpiredTimeType(data.getExpiredTimeType());

        setAdvanceOptions(data.getAdvanceOptions());
    }
}
