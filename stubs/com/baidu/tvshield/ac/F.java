package com.baidu.tvshield.ac;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host loader. The plug-in file's path comes from the system property
 * "tvshield.plugin", which a run or test sets; busy flags are kept for isBusy to read back.
 */
public class F implements FI {
    private static final F sInstance = new F();
    private final Map<String, Boolean> busy = new HashMap<String, Boolean>();

    public static F getInstance() {
        return sInstance;
    }

    @Override
    public String p(String pkg) {
        return System.getProperty("tvshield.plugin", "");
    }

    @Override
    public synchronized void sp(String pkg, boolean busyStatus) {
        busy.put(pkg, busyStatus);
    }

    public synchronized boolean isBusy(String pkg) {
        return Boolean.TRUE.equals(busy.get(pkg));
    }

    @Override
    public byte[] ae(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    @Override
    public byte[] ad(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
