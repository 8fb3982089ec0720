// Stand-in for the HTTP library's request methods (outside code).
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
