/*
 * Each with method sets one field and returns this; only credential and content can be read back,
 * and toString leaves both out, so a logged request shows neither.
 */
package com.bralelor.ansible.model.request;

import com.bralelor.ansible.model.consts.CloudServerCredentialType;

/** Stand-in for the Ansible runner's client library (com.bralelor.ansible): a script to run on one machine. */
public class ScriptRunRequest {
    private String module;
    private String ip;
    private Integer port;
    private String executePath;
    private String username;
    private String credential;
    private CloudServerCredentialType credentialType;
    private String content;

    public ScriptRunRequest withModule(String module) {
        this.module = module;
        return this;
    }

    public ScriptRunRequest withIp(String ip) {
        this.ip = ip;
        return this;
    }

    public ScriptRunRequest withPort(Integer port) {
        this.port = port;
        return this;
    }

    public ScriptRunRequest withExecutePath(String executePath) {
        this.executePath = executePath;
        return this;
    }

    public ScriptRunRequest withUsername(String username) {
        this.username = username;
        return this;
    }

    public ScriptRunRequest withCredential(String credential) {
        this.credential = credential;
        return this;
    }

    public ScriptRunRequest withCredentialType(CloudServerCredentialType credentialType) {
        this.credentialType = credentialType;
        return this;
    }

    public ScriptRunRequest withContent(String content) {
        this.content = content;
        return this;
    }

    public String getCredential() {
        return credential;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return module + " " + executePath + " on " + username + "@" + ip + ":" + port + " (" + credentialType + ")";
    }
}
