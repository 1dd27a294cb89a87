/*
 * Lists the classes and fields that the shared DBEncryptConfig mechanism must handle, given as
 * fully qualified class names and field names.
 */
package com.bralelor.vm.config;

import com.bralelor.commons.server.config.DBEncryptConfig;
import com.bralelor.commons.utils.EncryptConfig;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VmDBEncryptConfig implements DBEncryptConfig {
    @Override
    public List<EncryptConfig> encryptConfig() {
        // Each entry takes a class name, a field name and a third string. The two credentialList
        // entries differ only in that third string, and the extProperties entries pass it empty.
        return Arrays.asList(
                new EncryptConfig("com.bralelor.vm.dto.VmCloudServerDTO", "credentialList", "password"),
                new EncryptConfig("com.bralelor.vm.dto.VmCloudServerDTO", "credentialList", "secretKey"),
                new EncryptConfig("com.bralelor.vm.base.domain.VmCloudImage", "extProperties", ""),
                new EncryptConfig("com.bralelor.vm.dto.ImageDTO", "extProperties", "")
        );
    }
}
