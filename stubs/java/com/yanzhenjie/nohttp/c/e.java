// Stand-in for the HTTP library's cookie store (outside code): keeps cookies for the process's
// life while its flag (on by default, see a(boolean)) is on; while off it neither keeps nor gives.
package com.yanzhenjie.nohttp.c;

import android.content.Context;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class e extends a<e> {
    private final CookieStore b = new CookieManager().getCookieStore();

    public e(Context context) {
        super();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (a()) {
            b.add(uri, cookie);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return a() ? b.get(uri) : new ArrayList<HttpCookie>();
    }

    @Override
    public List<HttpCookie> getCookies() {
        return a() ? b.getCookies() : new ArrayList<HttpCookie>();
    }

    @Override
    public List<URI> getURIs() {
        return a() ? b.getURIs() : new ArrayList<URI>();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return b.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return b.removeAll();
    }
}
