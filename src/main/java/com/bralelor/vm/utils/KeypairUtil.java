/*
 * Uses JSch to read the fingerprint of an RSA key pair and to generate a new 2048-bit RSA pair
 * whose keys are returned as text.
 */
package com.bralelor.vm.utils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KeypairUtil {

    public static String getFingerPrint(String publicKeyContent, String privateKeyContent) throws Exception {
        byte[] bytes = null;
        // A blank private key leaves bytes null, so only the public key is loaded.
        if (StringUtils.isNotBlank(privateKeyContent)) {
            bytes = privateKeyContent.getBytes(Charset.forName("UTF-8"));
        }
        // Only public keys containing the text ssh-rsa pass, and a null key also fails here
        // because StringUtils.contains returns false.
        if (!StringUtils.contains(publicKeyContent, "ssh-rsa")) {
            throw new Exception("无效的公钥");
        }
        try {
            KeyPair kpair = KeyPair.load(new JSch(), bytes, publicKeyContent.getBytes(Charset.forName("UTF-8")));
            return kpair.getFingerPrint();
        } catch (Exception e) {
            throw new Exception("无效的秘钥");
        }
    }

    public static Map<String, String> generateKeypair(String comment) throws Exception {
        Map<String, String> keys = new HashMap<String, String>();
        int type = KeyPair.RSA;
        KeyPair kpair = KeyPair.genKeyPair(new JSch(), type, 2048);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        kpair.writePrivateKey(baos);
        String privateKeyString = baos.toString("UTF-8");
        // A fresh stream keeps the public key text from being appended after the private key.
        baos = new ByteArrayOutputStream();
        kpair.writePublicKey(baos, comment);
        String publicKeyString = baos.toString("UTF-8");
        kpair.dispose();
        // Callers read the results under the keys publicKey, privateKey and fingerPrint.
        keys.put("publicKey", publicKeyString);
        keys.put("privateKey", privateKeyString);
        keys.put("fingerPrint", kpair.getFingerPrint());
        return keys;
    }
}
