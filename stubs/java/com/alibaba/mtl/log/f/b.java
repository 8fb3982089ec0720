// Stand-in for the mtl log library's request signer interface (outside code).
package com.alibaba.mtl.log.f;

public interface b {
    String a();

    String a(String content);
}
