// Stand-in for the HTTP library's entry point (outside code): global config, queues and requests.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.c;
import com.yanzhenjie.nohttp.rest.f;

public class n {
    private static j a;

    public static void a(j config) {
        a = config;
    }

    /** The config given to a(j), or one with no cookie store, the default TLS factory and no retry. */
    public static j a() {
        if (a == null) {
            a = j.a(null).a();
        }
        return a;
    }

    public static f a(int poolSize) {
        return new f(poolSize);
    }

    public static c<String> a(String url, RequestMethod method) {
        return new com.yanzhenjie.nohttp.rest.i(url, method);
    }
}
