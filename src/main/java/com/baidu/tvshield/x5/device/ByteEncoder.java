/*
 * Gzips and un-gzips whole byte arrays in memory; encode is compress under another name.
 */
package com.baidu.tvshield.x5.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The body coding of requests and responses: gzip.
 */
public class ByteEncoder {
    public static byte[] encode(byte[] data) throws IOException {
        return compress(data);
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // Closing the gzip stream before toByteArray writes the final block and trailer; reading
        // bos earlier gives truncated output.
        gzip.close();
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads 1 KB at a time until end of stream; input that is not gzip throws IOException.
        while ((n = gzip.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        gzip.close();
        return bos.toByteArray();
    }
}
