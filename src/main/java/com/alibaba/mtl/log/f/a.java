/*
 * Holds an app key, a secret and a flag fixed at construction; a(content) appends the secret to
 * content and passes its bytes through j.c and then j.a, returning null when content or either
 * credential is null.
 */
package com.alibaba.mtl.log.f;

import com.alibaba.mtl.log.e.i;
import com.alibaba.mtl.log.e.j;

public class a implements b {

    private String a = null;
    private String b = null;

    private boolean c = false;

    public a(String appKey, String secret, boolean enabled) {
        this.a = appKey;
        this.b = secret;
        this.c = enabled;
    }

    @Override
    public String a() {
        return a;
    }

    public boolean b() {
        return c;
    }

    @Override
    public String a(String content) {
        String originStr = null;
        // Missing credentials are logged through i.a and yield null instead of an exception.
        if (a == null || b == null) {
            i.a("BaseRequestAuth", new Object[]{"There is no appkey,please check it!"});
        } else if (content == null) {
            originStr = null;
        } else {
            // 拼接原始字符串
            originStr = content + b;
            originStr = j.a(j.c(originStr.getBytes()));
        }

        return originStr;
    }
}
