/*
 * Input bean for adding addresses to a pool. newMode picks between the single ip and the
 * startIp/endIp pair. gateway, mask, dns1 and dns2 are shared settings that sit beside whichever
 * form is used. All values are strings, with no parsing or checks in this class.
 */
package com.bralelor.vm.dto;

/**
 * IPs to add to a pool: one ip when newMode is "single", otherwise the range startIp..endIp.
 */
public class IpDTO {

    /**
     * Only the exact text "single" selects the one-address form. Any other value, null included,
     * means the range fields are the ones to read.
     */
    private String newMode;
    private String ip;
    /**
     * Start and end are plain strings. This class does not check that they parse or that start
     * comes no later than end.
     */
    private String startIp;
    private String endIp;
    private String gateway;
    private String mask;
    private String dns1;
    private String dns2;

    public String getNewMode() {
        return newMode;
    }

    public void setNewMode(String newMode) {
        this.newMode = newMode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }
}
