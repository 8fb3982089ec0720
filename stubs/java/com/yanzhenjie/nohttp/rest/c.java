// Stand-in for the HTTP library's request (outside code): url, method, headers, params, tag and
// priority; a subclass turns the answer's bytes into T.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.h;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class c<T> {
    private final String a;
    private final RequestMethod b;
    private final Map<String, String> c = new LinkedHashMap<>();
    private final Map<String, String> d = new LinkedHashMap<>();
    private Object e;
    private Priority f = Priority.DEFAULT;

    public c(String url, RequestMethod method) {
        a = url;
        b = method;
    }

    public String a() {
        return a;
    }

    public RequestMethod b() {
        return b;
    }

    /** Sets a header, replacing one of the same name. */
    public void a(String name, String value) {
        c.put(name, value);
    }

    public Map<String, String> d() {
        return c;
    }

    public void c(String key, String value) {
        d.put(key, value);
    }

    public void a(Map<String, String> params) {
        d.putAll(params);
    }

    public Map<String, String> e() {
        return d;
    }

    public void a(Object tag) {
        e = tag;
    }

    public void a(Priority priority) {
        f = priority;
    }

    public Priority f() {
        return f;
    }

    public abstract T a(h headers, byte[] body);
}
