package com.baidu.sec.mobileid.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries, dropping the oldest first.
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public CacheMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
