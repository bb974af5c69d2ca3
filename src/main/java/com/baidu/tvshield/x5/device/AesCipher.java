/*
 * The key and IV are the default-charset bytes of the given strings, so they must encode to a
 * valid AES key length and to 16 bytes; otherwise init throws.
 */
package com.baidu.tvshield.x5.device;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding.
 */
public class AesCipher {
    public static byte[] decrypt(String iv, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(data);
    }
}
