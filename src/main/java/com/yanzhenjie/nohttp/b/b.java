/*
 * Holds a cache entry as plain fields filled by setters; c writes the key, the header string, the
 * Base64 of the data and the expiry as text columns, then rebuilds entries from rows through these
 * setters.
 */
package com.yanzhenjie.nohttp.b;

import com.yanzhenjie.nohttp.h;
import com.yanzhenjie.nohttp.k;

import org.json.JSONException;

/**
 * <p>One row of the cache table: key, headers, data and local expiry time.</p>
 */
public class b implements com.yanzhenjie.nohttp.db.b {
    private long a;
    private String b;
    private h c;
    private byte[] d;
    /**
     * Local expiry time; c stores it as its decimal string.
     */
    private long e;

    /**
     * Headers and data start non-null, an empty h and a zero-length array, before any setter runs.
     */
    public b() {
        this.c = new h();
        this.d = new byte[0];
    }

    @Override
    public long a() {
        return a;
    }

    public void a(long id) {
        this.a = id;
    }

    public String b() {
        return b;
    }

    public void a(String key) {
        this.b = key;
    }

    public h c() {
        return c;
    }

    public void a(h headers) {
        this.c = headers;
    }

    /**
     * Parses into the existing h; a JSONException is passed to k.a.
     */
    public void b(String headString) {
        try {
            c.b(headString);
        } catch (JSONException e) {
            k.a(e);
        }
    }

    public String d() {
        return c.a();
    }

    public byte[] e() {
        return d;
    }

    public void a(byte[] data) {
        this.d = data;
    }

    public long f() {
        return e;
    }

    public void b(long localExpires) {
        this.e = localExpires;
    }
}
