package com.baidu.sec.mobileid.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB under the given key bytes.
 */
public class Utils {
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * padded tells whether data carries PKCS5 padding, as encrypt gives it.
     */
    public static byte[] decrypt(byte[] key, byte[] data, boolean padded) throws Exception {
        Cipher cipher = Cipher.getInstance(padded ? "AES/ECB/PKCS5Padding" : "AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
