/*
 * Plain bean that Jackson fills from a token JSON and that exposes one string.
 */
package com.bralelor.vm.base.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token response of the sign-in server; only the access token is read.
 */
public class keycloakToken {
    /**
     * Maps the snake-case key onto this camel-case field. Without it, Jackson would look for a key
     * named accessToken.
     */
    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
