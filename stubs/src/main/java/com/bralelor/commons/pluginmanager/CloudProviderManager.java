/*
 * Only an exact match of the one provider's getName returns it; any other name, null included,
 * gives null.
 */
package com.bralelor.commons.pluginmanager;

import com.bralelor.sdk.ICloudProvider;
import com.bralelor.sdk.stub.VsphereStubProvider;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the plugin manager. Its one plugin is the
 * stand-in for bralelor-vsphere-plugin, loaded with the application's own classes rather than from a jar.
 */
@Component("cloudProviderManager")
public class CloudProviderManager {

    private final ICloudProvider vsphere = new VsphereStubProvider();

    /** The plugin registered under that name, or null for an unknown one. */
    public ICloudProvider getCloudProvider(String pluginName) {
        return vsphere.getName().equals(pluginName) ? vsphere : null;
    }

    /** The class loader the plugin classes come from. */
    public ClassLoader getJarFileClassLoader() {
        return vsphere.getClass().getClassLoader();
    }
}
