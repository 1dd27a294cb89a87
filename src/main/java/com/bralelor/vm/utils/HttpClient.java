/*
 * Sends JSON by HTTP POST with Apache HttpClient and returns the raw response text; callers parse
 * and judge that text themselves.
 */
package com.bralelor.vm.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls to the cluster orchestrator.
 */
public class HttpClient {

    /**
     * POSTs the JSON body with the given extra headers (may be null) and returns the response body
     * whatever the status code; null when the response has no body.
     */
    public static String sendPost(String url, String json, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            // The headers are set before the entity; the Content-Type comes from the entity,
            // declared as application/json with UTF-8.
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // A new client is made for each call and closed together with the response when the block
        // ends, so no connection is kept between calls; connect and read failures surface as
        // IOException.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}
