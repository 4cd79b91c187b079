package com.fendator.medplat_workflow_engine.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for protected form fields. The key (16, 24 or 32 characters) and the
 * IV (16 characters) come from system_configuration (PROTECTED_FIELD_KEY, PROTECTED_FIELD_IV) and
 * are set by initialize before encrypt is called. The cipher text is returned as Base64, which
 * holds no comma, so encrypted list items can be joined with commas.
 */
public class ProtectedAESEncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec secretKey;

    private static IvParameterSpec ivSpec;

    private ProtectedAESEncryptionUtil() {
    }

    public static synchronized void initialize(String key, String iv) {
        secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt protected field", e);
        }
    }
}
