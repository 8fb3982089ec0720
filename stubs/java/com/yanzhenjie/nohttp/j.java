// Stand-in for the HTTP library's global config and its builder (outside code).
package com.yanzhenjie.nohttp;

import android.content.Context;

import java.net.CookieStore;

import javax.net.ssl.SSLSocketFactory;

public class j {
    final CookieStore b;
    final s c;
    final SSLSocketFactory d;
    final int e;

    private j(a builder) {
        b = builder.b;
        c = builder.c;
        d = builder.d;
        e = builder.e;
    }

    public s c() {
        return c;
    }

    public int e() {
        return e;
    }

    public static a a(Context context) {
        return new a();
    }

    public static class a {
        private CookieStore b;
        private s c = new s();
        private SSLSocketFactory d = com.yanzhenjie.nohttp.d.a.a();
        private int e;

        public a a(CookieStore cookieStore) {
            b = cookieStore;
            return this;
        }

        public a a(s executor) {
            c = executor;
            return this;
        }

        public a a(SSLSocketFactory factory) {
            d = factory;
            return this;
        }

        /** How many times a request is tried again after an I/O failure. */
        public a a(int retry) {
            e = retry;
            return this;
        }

        public j a() {
            return new j(this);
        }
    }
}
