// Stand-in for the HTTP library's TLS helper (outside code): the platform's default socket factory.
package com.yanzhenjie.nohttp.d;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class a {
    public static SSLSocketFactory a() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
