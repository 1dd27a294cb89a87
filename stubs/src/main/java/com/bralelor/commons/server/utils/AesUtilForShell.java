package com.bralelor.commons.server.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): AES encryption of secrets handed to scripts.
 * AES-256/CBC/PKCS5 with a random IV put before the cipher text, all Base64; the key is the SHA-256 of the setting
 * {@code bralelor.shell.aes-key}.
 */
@Component
public class AesUtilForShell implements EnvironmentAware {

    private static final String DEFAULT_KEY = "bralelor-vm-shell-secret";
    private static String key = DEFAULT_KEY;

    @Override
    public void setEnvironment(Environment environment) {
        key = environment.getProperty("bralelor.shell.aes-key", DEFAULT_KEY);
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decrypt(String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
