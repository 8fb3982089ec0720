// Stand-in for the HTTP library's string request (outside code): the body as UTF-8 text.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.h;

import java.nio.charset.StandardCharsets;

public class i extends c<String> {
    public i(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    public String a(h headers, byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
