// Stand-in for the mtl log library's logger (outside code): writes the parts to logcat under the tag.
package com.alibaba.mtl.log.e;

import android.util.Log;

public class i {
    public static void a(String tag, Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part).append(' ');
        }
        Log.d(tag, message.toString().trim());
    }
}
