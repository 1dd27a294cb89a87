package com.bralelor.commons.utils;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** Stand-in for the platform's shared library (com.bralelor.commons): HTTP calls over Apache httpclient 4. */
public class HttpClientUtil {

    /**
     * Returns the response body whatever the status; a null config means the defaults.
     */
    public static String get(String url, HttpClientConfig config) {
        if (config == null) {
            config = new HttpClientConfig();
        }
        HttpGet get = new HttpGet(url);
        get.setConfig(config.buildRequestConfig());
        config.getHeader().forEach(get::addHeader);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            return EntityUtils.toString(response.getEntity(), config.getCharset());
        } catch (IOException e) {
            throw new UncheckedIOException("HTTP GET " + url + " failed: " + e.getMessage(), e);
        }
    }
}
