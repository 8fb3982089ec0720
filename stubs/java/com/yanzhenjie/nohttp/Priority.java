// Stand-in for the HTTP library's request priority (outside code): a queue runs higher ones first.
package com.yanzhenjie.nohttp;

public enum Priority {
    LOW, DEFAULT, HIGHEST
}
