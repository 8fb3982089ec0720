// Stand-in for the Google Play billing client (not rebuilt). It connects, looks products up in its
// own table, and a purchase answers unpaid (user cancelled). Only tests may set PAID_FOR_TESTS:
// then a purchase screen that returns RESULT_OK gives an order, kept as owned until consumed.
package com.google.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class a {
    /** Set by tests only; main code never sets it. */
    public static volatile boolean PAID_FOR_TESTS = false;
    public static final int REQUEST_CODE = 10001;
    public static final String ACTION_PURCHASE = "com.google.pay.PURCHASE";
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** id -> price in micros, currency, title */
    private static final Map<String, String[]> PRODUCTS = new HashMap<>();
    /** Owned, not yet consumed purchases by token. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();

    static {
        PRODUCTS.put("gem_60", new String[]{"30000000", "TWD", "60 Gems"});
        PRODUCTS.put("gem_300", new String[]{"150000000", "TWD", "300 Gems"});
        PRODUCTS.put("monthly_card", new String[]{"170000000", "TWD", "Monthly Card"});
    }

    private final Activity activity;
    private final String key;
    private final b callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private String pendingSku;
    private String pendingPayload;

    public a(Activity activity, String base64PublicKey, b callback) {
        this.activity = activity;
        this.key = base64PublicKey;
        this.callback = callback;
        // Setup here always succeeds and is reported on the main thread just after construction,
        // while Play billing setup can fail, for example when the service is missing.
        main.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                a.this.callback.a(true);
                a.this.callback.b();
            }
        });
    }

    /** Whether the client is connected. */
    public boolean b() {
        return connected;
    }

    /** Looks a product up. */
    public void a(final String sku, final c productCallback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                String[] product = PRODUCTS.get(sku);
                if (!connected) {
                    productCallback.a(ERROR, "billing service disconnected");
                } else if (product == null) {
                    productCallback.a();
                } else {
                    productCallback.a(Long.parseLong(product[0]), product[1], product[2]);
                }
            }
        });
    }

    /** Opens the purchase screen for a product, with the order id as developer payload. */
    public void a(Activity from, String sku, String orderId) {
        if (!PRODUCTS.containsKey(sku)) {
            callback.a(ITEM_UNAVAILABLE);
            return;
        }
        // OWNED is static, so every client in the process shares the owned purchases and they are
        // lost when the process ends; Play keeps them per account.
        synchronized (OWNED) {
            for (Purchase p : OWNED.values()) {
                if (sku.equals(p.getSku())) {
                    callback.a(ITEM_ALREADY_OWNED);
                    return;
                }
            }
        }
        pendingSku = sku;
        pendingPayload = orderId;
        from.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku)
                .putExtra("developerPayload", orderId), REQUEST_CODE);
    }

    /** Takes the purchase screen's result; false when it is not this client's request. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        String sku = pendingSku;
        pendingSku = null;
        if (sku == null || !PAID_FOR_TESTS || resultCode != Activity.RESULT_OK) {
            callback.a();
            return true;
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject()
                    .put("orderId", "GPA." + Math.abs(token.hashCode()))
                    .put("packageName", activity.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", pendingPayload)
                    .put("purchaseToken", token).toString();
            String signature = sign(json);
            synchronized (OWNED) {
                OWNED.put(token, new Purchase(ITEM_TYPE_INAPP, json, signature));
            }
            OrderParam order = new OrderParam();
            order.currBuyType = ITEM_TYPE_INAPP;
            order.purchaseData = json;
            order.dataSignature = signature;
            order.responseCode = 0;
            order.resultCode = resultCode;
            callback.a(order);
        } catch (Exception e) {
            callback.a(ERROR, e.toString());
        }
        return true;
    }

    /** Consumes a verified purchase. */
    public void a(String itemType, String purchaseData, String dataSignature) {
        try {
            Purchase purchase = new Purchase(itemType, purchaseData, dataSignature);
            Purchase owned;
            synchronized (OWNED) {
                // Consuming here needs both this stub's HMAC signature and a still-owned token;
                // Play billing consumes by purchase token alone.
                owned = sign(purchaseData).equals(dataSignature) ? OWNED.remove(purchase.getToken()) : null;
            }
            if (owned == null) {
                callback.a(ITEM_NOT_OWNED, "purchase not owned: " + purchase.getSku());
            } else {
                callback.a(owned);
            }
        } catch (Exception e) {
            callback.a(ERROR, e.toString());
        }
    }

    /** Reports each owned purchase not yet consumed. */
    public void c() {
        ArrayList<Purchase> owned;
        synchronized (OWNED) {
            owned = new ArrayList<>(OWNED.values());
        }
        for (Purchase p : owned) {
            callback.b(p);
        }
    }

    /** Disconnects. */
    public void e() {
        connected = false;
        Log.i("GooglePay", "billing disconnected");
        callback.a(false);
    }

    /**
     * HMAC-SHA256 keyed by the given key string replaces Google Play's RSA signature, which an app
     * can only verify with its public key and cannot make.
     */
    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
