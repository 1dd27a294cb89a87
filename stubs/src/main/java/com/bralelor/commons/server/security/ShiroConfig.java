package com.bralelor.commons.server.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.authc.UserFilter;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.WebUtils;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): sign-in and permissions with Shiro. The login
 * page, the SSO entry (/itsm/**), the stand-in hosts (/stub/**, /vmapi/**) and static files are open; any other request needs
 * a signed-in user (or an SSO session id in the BRALELOR_X_AUTH header or cookie, which signs its user in), else it
 * is redirected to /login. {@code @RequiresPermissions} is checked on the beans that carry it.
 */
@Configuration
public class ShiroConfig {
    static final String SSO_KEY = "BRALELOR_X_AUTH";

    @Bean
    public UserRealm userRealm() {
        return new UserRealm();
    }

    @Bean
    public DefaultWebSecurityManager securityManager(UserRealm userRealm) {
        return new DefaultWebSecurityManager(userRealm);
    }

    @Bean("shiroFilter")
    public ShiroFilterFactoryBean shiroFilter(DefaultWebSecurityManager securityManager) {
        ShiroFilterFactoryBean factory = new ShiroFilterFactoryBean();
        factory.setSecurityManager(securityManager);
        factory.setLoginUrl("/login");
        factory.getFilters().put("signedIn", new SignedInFilter());
        Map<String, String> chain = new LinkedHashMap<>();
        for (String open : new String[]{"/login", "/logout", "/itsm/**", "/stub/**", "/vmapi/**", "/css/**", "/js/**", "/images/**",
                "/fonts/**", "/favicon.ico"}) {
            chain.put(open, "anon");
        }
        chain.put("/**", "signedIn");
        factory.setFilterChainDefinitionMap(chain);
        return factory;
    }

    @Bean
    public static LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    /** Applies only the Shiro advisor below (transactions keep Spring's own proxy creator). */
    @Bean
    public static DefaultAdvisorAutoProxyCreator shiroAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator creator = new DefaultAdvisorAutoProxyCreator();
        creator.setProxyTargetClass(true);
        creator.setUsePrefix(true);
        creator.setAdvisorBeanNamePrefix("authorizationAttributeSourceAdvisor");
        return creator;
    }

    /** Its interceptors check the subject bound to the request thread, so no security manager is set on it. */
    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor() {
        return new AuthorizationAttributeSourceAdvisor();
    }

    /** Lets signed-in users through and signs in the user of a known SSO session id; redirects the others to /login. */
    static class SignedInFilter extends UserFilter {
        @Override
        protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
            if (super.isAccessAllowed(request, response, mappedValue)) {
                return true;
            }
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String ssoId = Optional.ofNullable(httpRequest.getHeader(SSO_KEY))
                    .orElse(Optional.ofNullable(WebUtils.getCookie(httpRequest, SSO_KEY)).map(Cookie::getValue).orElse(null));
            if (ssoId == null || SsoSessionHandler.getUserId(ssoId) == null) {
                return false;
            }
            try {
                getSubject(request, response).login(new BearerToken(ssoId));
                return true;
            } catch (AuthenticationException e) {
                return false;
            }
        }
    }
}
