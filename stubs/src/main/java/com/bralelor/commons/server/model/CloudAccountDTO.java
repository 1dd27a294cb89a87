package com.bralelor.commons.server.model;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.utils.BeanUtils;

/** Stand-in for the platform's shared library (com.bralelor.commons): a cloud account with its plugin's icon and description. */
public class CloudAccountDTO extends CloudAccount {
    private String icon;
    private String pluginDesc;

    private static final long serialVersionUID = 1L;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPluginDesc() {
        return pluginDesc;
    }

    public void setPluginDesc(String pluginDesc) {
        this.pluginDesc = pluginDesc;
    }

    /**
     * Serialized as the plain CloudAccount: the cloud_account channel's subscribers accept only that class.
     */
    private Object writeReplace() {
        return BeanUtils.copyBean(new CloudAccount(), this);
    }
}
