// Stand-in for the HTTP library's response listener (outside code); a queue calls it on the main
// thread: a(what) on start, a(what, response) with any HTTP answer, b(what, response) when none
// came, b(what) at the end.
package com.yanzhenjie.nohttp.rest;

public interface b {
    void a(int what);

    void a(int what, g response);

    void b(int what, g response);

    void b(int what);
}
