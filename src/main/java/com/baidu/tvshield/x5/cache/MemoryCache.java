/*
 * Keeps up to 16 recent DNS records in memory by key and returns a record only until the expiry
 * captured when it was stored.
 */
package com.baidu.tvshield.x5.cache;

import android.util.LruCache;
import com.baidu.tvshield.x5.dns.DnsRecord;

public class MemoryCache {
    /**
     * LruCache counts each entry as one, so the seventeenth distinct key evicts the least recently
     * used entry.
     */
    private final LruCache<String, CacheEntry> records = new LruCache<>(16);

    public DnsRecord getRecord(String host) {
        CacheEntry c = this.records.get(host);
        if (c == null || c.expireTime < System.currentTimeMillis()) {
            return null;
        }
        return c.record;
    }

    public void putRecord(String key, DnsRecord record) {
        this.records.put(key, new CacheEntry(record));
    }

    static class CacheEntry {
        final DnsRecord record;
        final long expireTime;

        CacheEntry(DnsRecord r) {
            this.record = r;
            this.expireTime = this.record.expireTime;
        }
    }
}
