/*
 * Base for pay components: release does nothing, and isEnabled returns true.
 */
package com.melretec.ossdk.agent.pay;

import android.content.Context;

public abstract class PayComponent {

    public void release(Context context) {

    }

    public boolean isEnabled() {
        return true;
    }

}
