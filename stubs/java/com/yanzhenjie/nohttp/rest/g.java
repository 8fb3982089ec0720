// Stand-in for the HTTP library's response (outside code): headers with the status code, and body.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.h;

public class g<T> {
    private final h a;
    private final T b;

    public g(h headers, T result) {
        a = headers;
        b = result;
    }

    public h b() {
        return a;
    }

    public T c() {
        return b;
    }
}
