package com.bralelor.commons.server.config;

import com.bralelor.commons.utils.EncryptConfig;

import java.util.List;

/** Stand-in for the platform's shared library (com.bralelor.commons): a module's list of encrypted attributes. */
public interface DBEncryptConfig {

    List<EncryptConfig> encryptConfig();
}
