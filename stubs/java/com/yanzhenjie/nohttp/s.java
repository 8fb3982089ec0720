// Stand-in for the HTTP library's network executor (outside code): one request over
// HttpURLConnection, params as query (GET) or form body, headers and cookies as configured.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.c;
import com.yanzhenjie.nohttp.rest.g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class s {
    public <T> g<T> a(c<T> request, j config) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : request.e().entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        boolean get = request.b() == RequestMethod.GET;
        String url = request.a();
        if (get && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (con instanceof HttpsURLConnection && config.d != null) {
            ((HttpsURLConnection) con).setSSLSocketFactory(config.d);
        }
        con.setRequestMethod(request.b().name());
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        for (Map.Entry<String, String> e : request.d().entrySet()) {
            con.setRequestProperty(e.getKey(), e.getValue());
        }
        URI uri = URI.create(url);
        CookieManager cookies = config.b == null ? null : new CookieManager(config.b, CookiePolicy.ACCEPT_ALL);
        if (cookies != null) {
            for (Map.Entry<String, List<String>> e : cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                for (String value : e.getValue()) {
                    con.addRequestProperty(e.getKey(), value);
                }
            }
        }
        try {
            if (!get) {
                byte[] body = query.toString().getBytes("UTF-8");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = con.getResponseCode();
            h headers = new h();
            for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    for (String value : e.getValue()) {
                        headers.a(e.getKey(), value);
                    }
                }
            }
            headers.a("ResponseCode", Integer.toString(code));
            if (cookies != null) {
                cookies.put(uri, con.getHeaderFields());
            }
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, len);
                }
                in.close();
            }
            return new g<>(headers, request.a(headers, data.toByteArray()));
        } finally {
            con.disconnect();
        }
    }
}
