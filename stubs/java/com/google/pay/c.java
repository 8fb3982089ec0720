// Stand-in for the Google Play billing client's product-lookup callback (not rebuilt).
package com.google.pay;

public interface c {
    /** The product's price in micros, its currency and title. */
    void a(long priceMicros, String currency, String title);

    /** The lookup failed with a billing status code. */
    void a(int code, String message);

    /** No such product. */
    void a();
}
