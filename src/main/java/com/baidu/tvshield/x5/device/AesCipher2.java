package com.baidu.tvshield.x5.device;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding under the given key; the IV is the key's first 16 bytes.
 */
public class AesCipher2 {
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * For the session key, sealed under the MD5 text of the device id.
     */
    public static byte[] encryptWithKey(byte[] data, byte[] key) {
        try {
            return encrypt(data, key);
        } catch (Exception e) {
            NetUtils.logError(e);
            return null;
        }
    }

    public static byte[] decryptWithKey(byte[] data, byte[] key) throws Exception {
        return decrypt(data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return cipher.doFinal(data);
    }
}
