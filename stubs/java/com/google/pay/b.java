// Stand-in for the Google Play billing client's callbacks (not rebuilt).
package com.google.pay;

import android.util.Log;

public abstract class b {
    /** The connection to billing came up or went down. */
    public abstract void a(boolean connected);

    /** A purchase could not be started, with its billing status code. */
    public abstract void a(int status);

    /** A new order, to be verified before it is consumed. */
    public abstract void a(OrderParam orderParam);

    /** A purchase that was verified and consumed. */
    public abstract void a(Purchase purchase);

    /** A purchase still owned and not consumed, found after connecting. */
    public abstract void b(Purchase purchase);

    /** The user cancelled the purchase. */
    public void a() {
        Log.i("GooglePay", "purchase cancelled by the user");
    }

    /** Connected: owned purchases may be queried now. */
    public void b() {
        Log.i("GooglePay", "billing connected");
    }

    public void a(int code, String message) {
        Log.w("GooglePay", "billing error " + code + ": " + message);
    }
}
