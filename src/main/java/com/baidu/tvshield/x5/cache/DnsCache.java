/*
 * Persists DNS policies and resolved DNS records in a local SQLite database through a lazily
 * created singleton, so all callers share one helper and one writable connection opened in the
 * constructor. Policies live in table tpl, with their array fields flattened into strings on write
 * and split back on read; records live in table dc, looked up by host column d plus type column n.
 * Each read or write method catches its own errors rather than throwing, and those with a result
 * then return -1, false, null, or an empty or partial collection.
 */
package com.baidu.tvshield.x5.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.dns.DnsPolicy;
import com.baidu.tvshield.x5.dns.DnsRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DnsCache {
    private Context appContext;
    private DbHelper dbHelper;
    /**
     * Stays null if opening failed in the constructor; each method's catch then absorbs the
     * resulting NullPointerException and returns its fallback value.
     */
    private SQLiteDatabase db;

    private static DnsCache instance;
    /**
     * Read by the DbHelper constructor; field initializers run before the DnsCache constructor
     * body, so both values are set when the helper is built.
     */
    private String dbName = "tvshielddnscache.db";
    private int dbVersion = 4;

    /**
     * Keeps only the application context, so the long-lived singleton holds no reference to a
     * shorter-lived caller context.
     */
    private DnsCache(Context context) {
        this.appContext = context.getApplicationContext();
        dbHelper = new DbHelper(context.getApplicationContext());
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Throwable th) {
            ShieldHelper.reportError(th);
        }
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized DnsCache getInstance(Context context) {
        if (instance == null) {
            instance = new DnsCache(context);
        }
        return instance;
    }

    // Array fields are stored as '_'-joined strings.
    public long insertTemplate(DnsPolicy policy) {
        // Returns the new row id, or -1 when the insert or any step fails. A null or empty array
        // leaves its column NULL; times {1, 3} is stored as "1_3". queryTemplates splits on '_',
        // so an element that itself contains '_' comes back as several elements.
        long rowId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("cpi", policy.policyId);
            if (policy.times != null && policy.times.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < policy.times.length; i++) {
                    sb.append(policy.times[i]);
                    if (i < policy.times.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("crt", sb.toString());
            }
            if (policy.hosts != null && policy.hosts.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < policy.hosts.length; i++) {
                    sb.append(policy.hosts[i]);
                    if (i < policy.hosts.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("chl", sb.toString());
            }
            // ctt is compared against current epoch milliseconds by deleteExpiredTemplates and
            // queryTemplates, so it is treated as an absolute deadline, not a duration.
            values.put("ctt", policy.timeoutMillis);
            values.put("clrt", policy.lastRunTime);
            if (policy.dnsServers != null && policy.dnsServers.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < policy.dnsServers.length; i++) {
                    sb.append(policy.dnsServers[i]);
                    if (i < policy.dnsServers.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("cpcd", sb.toString());
            }
            try {
                rowId = this.db.insert("tpl", null, values);
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
        } catch (Throwable th) {
            ShieldHelper.reportError(th);
        }
        return rowId;
    }

    /**
     * Removes policies whose ctt deadline is already past and returns the count removed, or -1 on
     * error.
     */
    public int deleteExpiredTemplates() {
        int rlt = -1;
        try {
            rlt = this.db.delete("tpl", "ctt<" + System.currentTimeMillis(), null);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return rlt;
    }

    public int deleteTemplate(long policyId) {
        int rlt = -1;
        try {
            rlt = this.db.delete("tpl", "cpi=" + policyId, null);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return rlt;
    }

    /**
     * Matches by cpi and returns how many rows changed, 0 when no such policy exists. Unlike
     * insertTemplate, a null or empty array leaves its column at the previously stored value,
     * because update writes only the columns put into values.
     */
    public int updateTemplate(DnsPolicy ptl) {
        int c = -1;
        try {
            ContentValues values = new ContentValues();
            if (ptl.times != null && ptl.times.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ptl.times.length; i++) {
                    sb.append(ptl.times[i]);
                    if (i < ptl.times.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("crt", sb.toString());
            }
            if (ptl.hosts != null && ptl.hosts.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ptl.hosts.length; i++) {
                    sb.append(ptl.hosts[i]);
                    if (i < ptl.hosts.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("chl", sb.toString());
            }
            values.put("ctt", ptl.timeoutMillis);
            values.put("clrt", ptl.lastRunTime);
            if (ptl.dnsServers != null && ptl.dnsServers.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ptl.dnsServers.length; i++) {
                    sb.append(ptl.dnsServers[i]);
                    if (i < ptl.dnsServers.length - 1) {
                        sb.append("_");
                    }
                }
                values.put("cpcd", sb.toString());
            }
            try {
                c = this.db.update("tpl", values, "cpi=" + ptl.policyId, null);
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
        } catch (Throwable th) {
            ShieldHelper.reportError(th);
        }
        return c;
    }

    /**
     * Rebuilds every stored policy but returns only those whose timeoutMillis is not yet past;
     * expired rows are skipped here and stay in the table until deleteExpiredTemplates runs. If an
     * error occurs mid-scan, the policies read so far are returned.
     */
    public List<DnsPolicy> queryTemplates() {
        List<DnsPolicy> tmps = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.db.query("tpl", null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int cpi = cursor.getInt(cursor.getColumnIndex("cpi"));

                    String hostLists = cursor.getString(cursor.getColumnIndex("chl"));
                    String[] hosts = null;
                    if (!TextUtils.isEmpty(hostLists)) {
                        hosts = hostLists.split("_");
                    }
                    long tt = cursor.getLong(cursor.getColumnIndex("ctt"));
                    long rt = cursor.getLong(cursor.getColumnIndex("clrt"));
                    String retryTypes = cursor.getString(cursor.getColumnIndex("crt"));
                    String[] typeParts = null;
                    String storedServers = cursor.getString(cursor.getColumnIndex("cpcd"));
                    if (!TextUtils.isEmpty(retryTypes)) {
                        typeParts = retryTypes.split("_");
                    }
                    int[] types = null;
                    if (typeParts != null && typeParts.length > 0) {
                        types = new int[typeParts.length];
                        for (int i = 0; i < typeParts.length; i++) {
                            // A part that does not parse becomes -1, and the sort below then moves
                            // it to the front: "5_x_2" gives [5, -1, 2], sorted to [-1, 2, 5].
                            try {
                                types[i] = Integer.valueOf(typeParts[i]);
                            } catch (NumberFormatException e) {
                                ShieldHelper.reportError(e);
                                types[i] = -1;
                            }
                        }
                    }
                    if(types!=null){
                        Arrays.sort(types);
                    }
                    String[] dnsServers = null;
                    if (!TextUtils.isEmpty(storedServers)) {
                        dnsServers = storedServers.split("_");
                    }
                    DnsPolicy template = new DnsPolicy(cpi, types, tt, hosts, dnsServers);
                    template.lastRunTime = rt;
                    if (template.timeoutMillis >= System.currentTimeMillis()) {
                        tmps.add(template);
                    }
                }
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Throwable e2) {
                NetUtils.logError(e2);
            }
        }
        return tmps;
    }

    /**
     * Returns the new row id or -1. findRecord yields only the first matching row, so only that
     * row is deleted before the insert.
     */
    public long saveRecord(DnsRecord dr) {
        long rowId = -1;
        try {
            // Keeps one row per host and type. An earlier row is deleted by its id before the new
            // one is inserted. Its network type is stored in column n.
            DnsRecord oldData = findRecord(dr.host, dr.networkType);
            if (oldData != null) {
                deleteRecord(oldData.rowId);
            }
            ContentValues cv = new ContentValues();
            // findRecord reads column i back by splitting it on commas.
            cv.put("i", dr.getIpString());
            cv.put("d", dr.host);
            cv.put("n", dr.networkType);
            cv.put("t", dr.ttl);
            cv.put("e", dr.expireTime);
            try {
                rowId = this.db.insert("dc", null, cv);
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
        } catch (Throwable th) {
            ShieldHelper.reportError(th);
        }
        return rowId;
    }

    /**
     * Inserts or updates the row for host and type with a comma-joined ip list, and writes nothing
     * when the joined string is empty. Only columns i, d and n are set, so a newly inserted row
     * has NULL ttl and expiry, and the 'e<now' test in deleteExpiredRecords never matches it.
     */
    public void saveIps(String host, List<String> ips, int type) {
        try {
            String strIps = NetUtils.joinList(ips, ",");
            if (!TextUtils.isEmpty(strIps)) {
            ContentValues cv = new ContentValues();
            cv.put("i", strIps);
            cv.put("d", host);
            cv.put("n", type);

                // On update, t and e keep whatever an earlier saveRecord stored.
                if (hasRecord(host, type)) {
                    this.db.update("dc", cv, "d=? and n=" + type, new String[]{host});
                } else {
                    this.db.insert("dc", null, cv);
                }
            }
        } catch (Throwable th) {
            ShieldHelper.reportError(th);
        }
    }

    /**
     * The host is bound as a selection argument while the type is concatenated as a number.
     * Returns false both when no row matches and when the query fails.
     */
    public boolean hasRecord(String host, int type) {
        Cursor cursor = null;
        try {
            cursor = this.db.query("dc", null, "d=? and n=" + type, new String[]{host}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Maps each host of the given type to its comma-split ip list and skips rows whose list is
     * empty; when two rows share a host, the one read later replaces the earlier.
     */
    public HashMap<String, List<String>> queryIpsByType(int type) {
        HashMap<String, List<String>> records = new HashMap<String, List<String>>();
        Cursor cursor = null;
        try {
            cursor = this.db.query("dc", null, "n=" + type, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String ips = cursor.getString(cursor.getColumnIndex("i"));
                    String domain = cursor.getString(cursor.getColumnIndex("d"));
                    List<String> ipList = NetUtils.splitCommaList(ips);
                    if (ipList != null && ipList.size() > 0) {
                        records.put(domain, ipList);
                    }
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        }
        return records;
    }

    /**
     * Returns the first row for domain and type, or null when none matches or the query fails.
     */
    public DnsRecord findRecord(String domain, int type) {
        DnsRecord dr = null;
        Cursor cursor = null;
        try {
            cursor = this.db.query("dc", null, "d=? and n=" + type, new String[]{domain}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                dr = new DnsRecord();
                // saveRecord passes the row id to deleteRecord.
                dr.rowId = cursor.getLong(cursor.getColumnIndex("id"));
                dr.ips = NetUtils.split(cursor.getString(cursor.getColumnIndex("i")),
                        ",");
                dr.host = domain;
                dr.networkType = type;
                dr.ttl = cursor.getInt(cursor.getColumnIndex("t"));
                dr.expireTime = cursor.getLong(cursor.getColumnIndex("e"));
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Throwable e2) {
                NetUtils.logError(e2);
            }
        }
        return dr;
    }

    /**
     * id is the INTEGER PRIMARY KEY that SQLite assigns on insert, so this removes at most one
     * row.
     */
    public int deleteRecord(long rowId) {
        int rlt = -1;
        try {
            rlt = this.db.delete("dc", "id=" + rowId, null);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return rlt;
    }

    /**
     * Removes records whose stored expiry is before now; returns the count removed or -1.
     */
    public int deleteExpiredRecords() {
        int rlt = -1;
        try {
            rlt = this.db.delete("dc", "e<" + System.currentTimeMillis(), null);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return rlt;
    }

    /**
     * Removes every record whose type column n equals 1, whatever its expiry.
     */
    public int deleteType1Records() {
        int rlt = -1;
        try {
            rlt = this.db.delete("dc", "n=1", null);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return rlt;
    }

    /**
     * Declared as a non-static inner class so it can read dbName and dbVersion of the enclosing
     * cache.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // dc and dl share one try, so a failure creating dc also skips dl; tpl has its own try
            // and is still attempted.
            try {
                db.execSQL(
                        "create table dc(id INTEGER PRIMARY KEY ON CONFLICT ABORT,i TEXT,d TEXT,n TEXT,t TEXT,e TEXT,de TEXT)");
                db.execSQL(
                        "create table dl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,ih TEXT,d TEXT,n TEXT,il TEXT,th TEXT,tl TEXT)");
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
            try {
                db.execSQL(
                        "create table tpl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,cpi INTEGER,crt TEXT,ctt INTEGER,clrt INTEGER,cpcd TEXT,chl TEXT)");
            } catch (Throwable e2) {
                NetUtils.logError(e2);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade from any version below 4 drops and recreates only tpl inside a
            // transaction, so stored policies are lost while dc and dl rows remain; an upgrade
            // that starts at 4 or above changes nothing.
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction();
                try {
                    db.execSQL("drop table if exists tpl");
                    db.execSQL(
                            "create table tpl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,cpi INTEGER,crt TEXT,ctt INTEGER,clrt INTEGER,cpcd TEXT,chl TEXT)");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
