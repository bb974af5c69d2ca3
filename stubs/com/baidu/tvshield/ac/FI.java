package com.baidu.tvshield.ac;

/**
 * Stand-in for the host loader's interface; the real one comes with the program that loads this
 * plug-in.
 */
public interface FI {
    /** Path of the plug-in file of the given package. */
    String p(String pkg);

    /** Tells the host whether the given plug-in is busy. */
    void sp(String pkg, boolean busy);

    /** AES encryption of data under key. */
    byte[] ae(byte[] data, byte[] key);

    /** AES decryption of data under key. */
    byte[] ad(byte[] data, byte[] key);
}
