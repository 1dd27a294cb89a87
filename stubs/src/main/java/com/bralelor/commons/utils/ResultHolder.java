package com.bralelor.commons.utils;

/** Stand-in for the platform's shared library (com.bralelor.commons): JSON call result (success, message, data). */
public class ResultHolder {

    private boolean success = true;
    private String message;
    private Object data;

    public static ResultHolder error(String message) {
        ResultHolder result = new ResultHolder();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
