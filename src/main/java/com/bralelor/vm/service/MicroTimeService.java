/*
 * Makes JSON POST calls to other microservices and returns their reply as a ResultHolder.
 * postForResultHolder checks its arguments, builds a header set that carries the current request's
 * cookie, auth token and sourceId, and resolves a concrete instance URI for the service id through
 * the Spring Cloud LoadBalancerClient. It then hands the full URL to the static post method, which
 * creates a fresh HttpClient for each call and picks an SSL-enabled or plain client by URL scheme.
 * post closes that client in every case. Errors at any step come back as ResultHolder.error
 * carrying the exception message instead of being thrown.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.security.SsoSessionHandler;
import com.bralelor.commons.server.utils.SessionUtils;
import com.bralelor.commons.utils.HttpClientConfig;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.commons.utils.ResultHolder;

import java.util.Map;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

/**
 * @Description:微服务服务调用
 */
@Service
public class MicroTimeService {
    @Resource
    private LoadBalancerClient loadBalancerClient;

    private static  final  String HTTPS="https";

    private static CloseableHttpClient buildHttpClient(String url){
        try {
            if (url.startsWith(HTTPS)){
                // Use the platform's default trust material and hostname verification
                SSLContext sslContext = SSLContexts.createDefault();
                return HttpClients.custom().setSSLContext(sslContext).build();
            }else {
               return HttpClientBuilder.create().build();
            }
        } catch (Exception e) {
           throw new RuntimeException("HttpClient构建失败",e);
        }
    }

    /**
     * Values come from the current session. The auth header is copied from the incoming request
     * when present, otherwise one is generated from the session user's id, and if that generation
     * throws, the header is left out. sourceId is forwarded only when it is non-blank.
     */
    public static HttpClientConfig getClientConfig() {
        HttpClientConfig clientConfig = new HttpClientConfig();
        clientConfig.setCocketTimeout(200000);
        clientConfig.setConnectionRequestTimeout(200000);
        clientConfig.setCocketTimeout(200000);
        clientConfig.addHeader("Content-Type", MediaType.APPLICATION_JSON_UTF8.toString());
        clientConfig.addHeader("Accept", MediaType.APPLICATION_JSON_UTF8.toString());
        clientConfig.addHeader("Cookie", SessionUtils.getHttpHeader("Cookie"));
        if (StringUtils.isNotBlank(SessionUtils.getHttpHeader("BRALELOR_X_AUTH"))) {
            clientConfig.addHeader("BRALELOR_X_AUTH", SessionUtils.getHttpHeader("BRALELOR_X_AUTH"));
        } else {
            try {
                clientConfig.addHeader("BRALELOR_X_AUTH", SsoSessionHandler.generateId(SessionUtils.getUser().getId()));
            } catch (Exception e) {
            }
        }
        if (StringUtils.isNotBlank(SessionUtils.getHttpHeader("sourceId"))) {
            clientConfig.addHeader("sourceId", SessionUtils.getHttpHeader("sourceId"));
        }
        return clientConfig;
    }

    /**
     * 请求微服务
     * @param serviceId  微服务Id
     * @param url 微服务URL
     * @param param 请求参数
     * @return
     */
    public ResultHolder postForResultHolder(String serviceId, String url, Object param) {
        // The config is built before validation, so session headers are read even when the call is
        // then rejected for a blank argument.
        HttpClientConfig clientConfig = getClientConfig();
        if (!validateServiceAndUrl(serviceId, url)) {
            return ResultHolder.error("serviceId和请求url都不能为空");
        }
        try {
            // Exceptions from instance selection, for example when choose finds no instance and
            // returns null, are caught below and returned as an error result.
            String urlString = chooseService(serviceId, url);
            return post(urlString, param, clientConfig);
        } catch (Exception e) {
            LogUtil.error("服务调用出错[serviceId:" + serviceId + ",url:" + url + "],错误信息:" + e.getMessage());
            return ResultHolder.error(e.getMessage());
        }
    }

    /**
     * 校验serviceId和url
     * @param serviceId
     * @param url
     * @return
     */
    private boolean validateServiceAndUrl(String serviceId, String url) {
        return !StringUtils.isBlank(serviceId) && !StringUtils.isBlank(url);
    }

    /**
     * 获取调用微服务的uri
     * @param serviceId
     * @param url
     * @return
     */
    private String chooseService(String serviceId, String url) {
        // A leading slash is added so the path joins cleanly to the instance URI. For example,
        // serviceId "vm" with url "api/list" becomes "<instance-uri>/api/list".
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        return this.loadBalancerClient.choose(serviceId).getUri().toString() + url;
    }


    public static ResultHolder post(String url, Object param, HttpClientConfig config) {
        CloseableHttpClient httpClient = buildHttpClient(url);
        HttpPost httpPost = new HttpPost(url);
        ResultHolder responseHolder;
        // A null config falls back to a default HttpClientConfig, so the request then carries no
        // custom headers.
        if (config == null) {
            config = new HttpClientConfig();
        }
        try {
            // 设置请求配置
            httpPost.setConfig(config.buildRequestConfig());
            // 设置请求头
            Map<String, String> header = config.getHeader();
            for (String key : header.keySet()) {
                httpPost.addHeader(key, header.get(key));
            }
            // 设置请求参数
            EntityBuilder entityBuilder = EntityBuilder.create();
            // The parameter object is serialised to JSON with fastjson, and the reply body is
            // parsed back with fastjson into a ResultHolder, so the remote service must answer in
            // that shape.
            entityBuilder.setText(JSON.toJSONString(param));
            entityBuilder.setContentType(ContentType.APPLICATION_JSON);
            entityBuilder.setContentEncoding(config.getCharset());
            HttpEntity requestEntity = entityBuilder.build();
            httpPost.setEntity(requestEntity);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            responseHolder = JSONObject.parseObject(EntityUtils.toString(entity, config.getCharset()), ResultHolder.class);

        } catch (Exception e) {
            return ResultHolder.error(e.getMessage());
        } finally {// 关闭连接,释放资源
            try {
                // The client is closed after every call because a new one is built each time.
                httpClient.close();
            } catch (Exception e) {
                return ResultHolder.error(e.getMessage());
            }

        }
        return responseHolder;
    }


}
