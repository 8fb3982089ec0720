// Stand-in for the HTTP library's database row type (outside code): a row knows its id.
package com.yanzhenjie.nohttp.db;

public interface b {
    long a();
}
