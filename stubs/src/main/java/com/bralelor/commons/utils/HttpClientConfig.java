package com.bralelor.commons.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;

/** Stand-in for the platform's shared library (com.bralelor.commons): timeouts, headers and charset of an HTTP call. */
public class HttpClientConfig {

    private int socketTimeout = 60000;
    private int connectTimeout = 60000;
    private int connectionRequestTimeout = 60000;
    private final Map<String, String> header = new LinkedHashMap<>();
    private String charset = "UTF-8";

    public RequestConfig buildRequestConfig() {
        return RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout).build();
    }

    public void setCocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public void addHeader(String name, String value) {
        header.put(name, value);
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getCharset() {
        return charset;
    }
}
