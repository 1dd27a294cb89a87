/*
 * Holds the deploy-middleware label and a four-value server status enum.
 */
package com.bralelor.vm.common.constants;

public class ServerConstants {
    public static final String DEPLOY_MIDDLEWARE="部署中间件";

    public enum Status {
        Running,Stopped,Deleted,Unknown
    }
}
