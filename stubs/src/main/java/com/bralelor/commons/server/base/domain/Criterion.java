package com.bralelor.commons.server.base.domain;

import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): one condition of a MyBatis-Generator style
 * Example, shared by the XExample classes of this package. An empty value list becomes "1=0" for "in" and "1=1"
 * for "not in", so the SQL stays valid.
 */
public class Criterion {
    private String condition;

    private Object value;

    private Object secondValue;

    private boolean noValue;

    private boolean singleValue;

    private boolean betweenValue;

    private boolean listValue;

    public String getCondition() {
        return condition;
    }

    public Object getValue() {
        return value;
    }

    public Object getSecondValue() {
        return secondValue;
    }

    public boolean isNoValue() {
        return noValue;
    }

    public boolean isSingleValue() {
        return singleValue;
    }

    public boolean isBetweenValue() {
        return betweenValue;
    }

    public boolean isListValue() {
        return listValue;
    }

    protected Criterion(String condition) {
        this.condition = condition;
        this.noValue = true;
    }

    protected Criterion(String condition, Object value) {
        this.condition = condition;
        this.value = value;
        if (value instanceof List) {
            if (((List<?>) value).isEmpty()) {
                this.condition = condition.endsWith(" not in") ? "1=1" : "1=0";
                this.noValue = true;
            } else {
                this.listValue = true;
            }
        } else {
            this.singleValue = true;
        }
    }

    protected Criterion(String condition, Object value, Object secondValue) {
        this.condition = condition;
        this.value = value;
        this.secondValue = secondValue;
        this.betweenValue = true;
    }
}
