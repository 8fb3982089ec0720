/*
 * Google Play payment channel, kept as one lazily created instance. The constructor reads the
 * public key from manifest meta-data, checks Play services and builds the client, whose callback
 * overrides route into handleErrorStatus, handleOrder, handlePurchase and the notify methods. A
 * purchase runs pay, then startPurchase (login, services and double-tap checks, loading dialog),
 * then fetchGoodsDetail, then createOrder on the server, then buyGoods. Orders and purchases
 * passed to the callback are verified with the server before launchPurchase is called. The
 * connected flag, written only by the client callback, gates the purchase steps, and outcomes
 * reach the SDK's pay listener, cached on first use.
 */
package com.melretec.ossdk.agent.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSCrashInfoListener;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.model.OSOrderParam;
import com.melretec.ossdk.agent.model.PayResult;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.DialogUtil;
import com.melretec.ossdk.agent.util.Logger;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.SdkConfig;
import com.melretec.ossdk.agent.util.ToastUtil;
import com.melretec.ossdk.agent.widget.WarmDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.pay.OrderParam;
import com.google.pay.Purchase;

import java.math.BigDecimal;

public class GooglePayChannel extends PayChannel {

    /**
     * Holder idiom: the instance is built on the first getInstance call and reads the SDK's
     * activity at that moment; that activity is kept for the channel's lifetime.
     */
    private static class PayInstanceHolder {
        private static final GooglePayChannel instance = new GooglePayChannel();
    }

    public static PayChannel getInstance() {
        return PayInstanceHolder.instance;
    }

    /**
     * Never reassigned here, so the failure paths that pass it report status 0.
     */
    private int errorCode = 0;
    private boolean connected = false;
    private com.google.pay.a client;
    /**
     * Passed to WarmDialog.show: 100 for the services failure found at construction, 200 for the
     * one found when a purchase starts.
     */
    private final int dialogTypeOne = 100;
    private final int dialogTypeTwo = 200;
    /**
     * Time of the last purchase attempt in ms; it starts at 0, so the first attempt always passes
     * the 2000 ms throttle.
     */
    private long lastPurchaseTime = 0;
    /**
     * Filled lazily from the SDK by the notify methods; once non-null it is never refreshed, so a
     * listener set later in the SDK is not picked up.
     */
    private OSPayListener payListener;
    private Activity activity;

    private GooglePayChannel() {
        activity = FoyoOSSDK.getInstance().getActivity();

        // While the holder is still initializing, its instance is null, so only a second
        // construction reaches the throw. activity must already be set, because the message is
        // read from it.
        if (GooglePayChannel.PayInstanceHolder.instance != null) {
            throw new IllegalArgumentException(activity.getString(ResourceUtil.getStringId("fyos_no_support_reflection")));
        }

        // Spaces are stripped from the meta-data value before it is stored in
        // SdkConfig.gameVersion and passed to initClient.
        String base64Pk = CommonUtil.getMetaDataString(activity, "os_google_pay_key").replace(" ","");
        Log.i("tag",base64Pk);
        SdkConfig.gameVersion = base64Pk;
        // On both early returns client stays null and connected stays false, so isEnabled is false
        // and every client-gated call falls to its failure branch.
        if ("".equals(SdkConfig.gameVersion)) {
            Logger.debug("please config  base64publickey about google pay!");
            FoyoOSSDK.getInstance().initStatusCallback(4, "google publickey is empty!please check config");
            return;
        }
        if (GooglePlayServicesChecker.getPlayServicesStatus(activity) != ConnectionResult.SUCCESS) {
            FoyoOSSDK.getInstance().initStatusCallback(6, "not support google service");
            showErrorDialog(dialogTypeOne);
            return;
        }
        initClient(SdkConfig.gameVersion);

    }

    private void initClient(String base64PublicKey) {
        // Each override forwards one client callback into this class; some of them also call the
        // base implementation.
        client = new com.google.pay.a(activity, base64PublicKey, new com.google.pay.b() {

            @Override
            public void a(boolean connected) {
                // The only place connected is written; isEnabled and isConnected read it.
                GooglePayChannel.this.connected = connected;
            }

            @Override
            public void a(int i) {
                Log.i(">>>>", "onGgStatus  i :" + i);
                handleErrorStatus(i, "");
            }

            @Override
            public void a(OrderParam orderParam) {
                handleOrder(orderParam);
            }

            @Override
            public void a(Purchase purchase) {
                notifyPaySuccess(purchase);
            }

            @Override
            public void b(Purchase purchase) {
                handlePurchase(purchase);
            }

            @Override
            public void a() {
                super.a();
                // The base implementation runs before the pay listener is told of the cancel.
                notifyPayCancel();
            }

            @Override
            public void b() {
                super.b();
                // Guards the case where this callback runs before the client field has been
                // assigned.
                if (client != null) {
                    client.c();
                }
            }

            @Override
            public void a(int i, String s) {
                Log.i(">>>>", "status code :" + i + "    error content = " + s);
                super.a(i, s);
            }
        });
    }

    /**
     * Reads the same field as isEnabled; used only by handleErrorStatus.
     */
    private boolean isConnected() {
        return connected;
    }


    @Override
    public boolean isEnabled() {
        // Returns the stored flag. startPurchase, buyGoods and createOrder all gate
        // on this value.
        return connected;
    }

    /**
     * Does nothing unless client exists and client.b() returns true; both server-verification
     * callbacks end here.
     */
    private void launchPurchase(String currBuyType, String purchaseData, String dataSignature) {
        if (client != null && client.b()) {
            client.a(currBuyType, purchaseData, dataSignature);
        }
    }

    /**
     * Errors thrown by the client lookup, and a missing or unready client, go to the callback's
     * failure as status 0 rather than propagated, so the callback closes the loading dialog.
     */
    private void queryProduct(String goodId, final com.google.pay.c callback) {
        try {
            if (client != null && client.b()) {
                client.a(goodId, callback);
            } else {
                callback.a(errorCode, "invoke queryProduct error");
            }
        } catch (Exception e) {
            Log.i("OSSDK", "购买的未知错误" + e.toString());
            callback.a(0, "购买的未知错误" + e.toString());
        }
    }


    @Override
    public void pay(OSOrderParam orderParam) {
        startPurchase(orderParam);
    }

    @Override
    public boolean onActivityResult(int i, int i2, Intent intent) {
        // Returns false, meaning not handled here, when client is null or client.b() is false.
        if (client != null && client.b()) {
            return client.a(i, i2, intent);
        }
        return false;
    }

    /**
     * The activity parameter shadows the field, and createOrder passes the field. Exceptions from
     * the client call are reported through notifyPayStatus instead of being thrown.
     */
    private void buyGoods(Activity activity, String goodId, String orderId) {
        if (isEnabled() && client != null && client.b()) {
            try {
                client.a(activity, goodId, orderId);
            } catch (Exception e) {
                Log.e("OSSDK", "googlePay : " + e.toString());
                notifyPayStatus(errorCode, "googlePay : " + e.toString());
            }
        } else {
            notifyPayStatus(errorCode, "invoke buyGoods error");
        }
    }

    @Override
    public void release(Context activity) {
        // Any exception is swallowed, and the context argument is not used.
        try {
            if (client != null && client.b()) {
                client.e();
            }
        } catch (Exception e) {
        }
    }

    private void showErrorDialog(int type) {
        // The status is read again rather than passed in. Network and internal errors get a toast;
        // every other status gets a WarmDialog of the requested type.
        int errorStatus = GooglePlayServicesChecker.getPlayServicesStatus(activity);
        if (errorStatus != ConnectionResult.NETWORK_ERROR && errorStatus != ConnectionResult.INTERNAL_ERROR) {
            WarmDialog dialog = null;
            if (type == dialogTypeOne) {
                dialog = WarmDialog.show(activity, dialogTypeOne, errorStatus);
            } else if (type == dialogTypeTwo) {
                dialog = WarmDialog.show(activity, dialogTypeTwo, errorStatus);
            }
            dialog.show();
        } else {
            ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_net_error")));
        }
    }

    private void startPurchase(final OSOrderParam orderParam) {

        Log.i("OSSDK", "foyoGooglePay");
        // Login and services failures return before the throttle timestamp is touched.
        if (!AccountUtils.isLoggedIn()) {
            notifyPayStatus(0, "please login first !");
            return;
        }

        if (GooglePlayServicesChecker.getPlayServicesStatus(activity) != ConnectionResult.SUCCESS) {
            showErrorDialog(dialogTypeTwo);
            return;
        }

        // A rejected attempt also resets the timestamp, so steady tapping stays blocked. An
        // attempt accepted at 0 ms is followed by refusals at 1500 and 3000 ms (gaps of 1500), and
        // the next attempt passes at 5100 ms (gap 2100).
        if (System.currentTimeMillis() - lastPurchaseTime <= 2000) {
            ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_repurchase")));
            lastPurchaseTime = System.currentTimeMillis();
            return;
        }
        lastPurchaseTime = System.currentTimeMillis();

        Log.i("OSSDK", "google pay start");
        SdkConfig.logLimit = 53;
        // The dialog stays open through the product query; createOrder's callback or a failure
        // path dismisses it.
        Dialog dialog = DialogUtil.createLoadingDialog(activity, activity.getString(ResourceUtil.getStringId("fyos_perchaseing")));
        DialogUtil.showDialog(dialog);
        if (isEnabled()) {
            fetchGoodsDetail(dialog, orderParam);
        } else {
            DialogUtil.dismissDialog(dialog);
            ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_google_init_failed")));
        }
    }

    /**
     * On success, currency, price and name are copied into orderParam and the flow moves on to
     * createOrder; both failure overrides dismiss the dialog and report through notifyPayStatus.
     */
    private void fetchGoodsDetail(final Dialog dialog, final OSOrderParam orderParam) {
        queryProduct(orderParam.getGoodsId(), new com.google.pay.c() {
            @Override
            public void a(long priceMicros, String currency, String title) {
                orderParam.setTppUnit(currency);
                // price arrives in micro units
                BigDecimal price = new BigDecimal(priceMicros).divide(new BigDecimal(1000000));
                // For example, 1990000 micros gives 1.99 and the string "1.99", while 1000000
                // gives 1 and, through doubleValue, the string "1.0".
                orderParam.setGoodsPrice(String.valueOf(price.doubleValue()));
                orderParam.setGoodsName(title);
                createOrder(dialog, orderParam);
            }

            @Override
            public void a(int i, String s) {
                Log.i(">>>>", "status i = " + i + "       s = " + s);
                DialogUtil.dismissDialog(dialog);
                // Only statuses 6 and 10 add the statistic report and toast; handleErrorStatus
                // uses a different set (10011, 1, 10).
                if (i == 6 || i == 10) {
                    ApiClient.getInstance().reportStatistic("111", null, 0);
                    ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_indentity_auth_failed")));
                }
                notifyPayStatus(i, s);
            }

            @Override
            public void a() {
                notifyPayStatus(0, "product id  is No exist");
                ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_product_id_no_exist")));
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * The loading dialog is closed on either server outcome, before any purchase is launched.
     */
    private void createOrder(final Dialog dialog, final OSOrderParam orderParam) {
        ApiClient.getInstance().createOrder(activity, orderParam, new ApiClient.OrderCallback() {
            @Override
            public void onSuccess(String orderId, String responseGoodsId) {
                DialogUtil.dismissDialog(dialog);
                // The server order id is also passed as the purchase payload. notifyPaySuccess
                // reads it back as platformOrderId.
                orderParam.setOsOrderId(orderId);

                // connected is checked again because the client callback can change it while the
                // server request is in flight.
                if (isEnabled()) {
                    // Buys the goods id returned by the server, not the one sent in orderParam.
                    buyGoods(activity, responseGoodsId, orderId);
                } else {
                    notifyPayStatus(0, "in createOrder method ,invoke byGoods init error");
                }
            }

            @Override
            public void onError(int code, String msg) {
                DialogUtil.dismissDialog(dialog);
                notifyPayStatus(code, msg);
            }
        });
    }

    /**
     * Server verification is asynchronous, and launchPurchase runs only from onVerified. The
     * report check below runs right after the request is issued, whatever its outcome.
     */
    private void handleOrder(final OrderParam orderParam) {
        ApiClient.getInstance().verifyGooglePay(activity, orderParam, new ApiClient.PayCallback() {
            @Override
            public void onVerified() {
                launchPurchase(orderParam.currBuyType, orderParam.purchaseData, orderParam.dataSignature);
            }
        });
        // When the order's text form lacks "GPA.", it is embedded in a markdown JSON message that
        // goes to the crash listener, if one is set, and to onEvent with type 68, along with
        // statistic 112. An empty text form skips all of this reporting.
        if (!orderParam.toString().contains("GPA.")) {
            String str = "{\"msgtype\":\"markdown\",\"markdown\":{\"title\":\"Crash\"," +
                    "\"text\":\"" + orderParam.toString() + "\"},\"at\":{\"atMobiles\":[\"\"]," +
                    "\"isAtAll\":false}}";
            if (!orderParam.toString().isEmpty()) {
                OSCrashInfoListener crashInfoListener = FoyoOSSDK.getInstance().getCrashInfoListener();
                if (crashInfoListener != null) {
                    crashInfoListener.crashInfo(str, orderParam.toString());
                }
                ApiClient.getInstance().onEvent(str, 68);
                ApiClient.getInstance().reportStatistic("112", null, 0);
            }
        }
    }

    /**
     * While connected, the status goes to the SDK init callback as status 2 and the pay listener
     * hears nothing. Otherwise statuses 10011, 1 and 10 also report statistic 111 with a toast,
     * and every status then goes to notifyPayStatus.
     */
    private void handleErrorStatus(int i, String s) {
        if (isConnected()) {
            FoyoOSSDK.getInstance().initStatusCallback(2, "please check your Google service");
        } else {
            if (i == 10011 || i == 1 || i == 10) {
                //用户身份认证失败
                ApiClient.getInstance().reportStatistic("111", null, 0);
                ToastUtil.showCustomToast(activity.getString(ResourceUtil.getStringId("fyos_indentity_auth_failed")));
            }
            notifyPayStatus(i, s);
        }
    }

    private void notifyPayCancel() {
        if (payListener == null) {
            payListener = FoyoOSSDK.getInstance().getPayListener();
        }
        if (payListener != null) {
            payListener.onCancel();
        }
    }

    private void notifyPaySuccess(Purchase purchase) {
        if (payListener == null) {
            payListener = FoyoOSSDK.getInstance().getPayListener();
        }
        if (payListener != null) {
            // A null purchase still produces onSuccess, with a null result, so the listener can
            // receive null.
            if (purchase == null) {
                Log.e("OSSDK", "pay callback success osOrderParam is null");
                payListener.onSuccess(null);
            } else {
                PayResult payResult = new PayResult();
                payResult.goodsId = purchase.getSku();
                payResult.platformOrderId = purchase.getDeveloperPayload();
                payResult.message = "pay success";
                payListener.onSuccess(payResult);
            }
        }
    }

    /**
     * Only errorMsg reaches the listener, through onGpStatus; the errorCode parameter, which
     * shadows the field, is not forwarded.
     */
    private void notifyPayStatus(int errorCode, String errorMsg) {
        if (payListener == null) {
            payListener = FoyoOSSDK.getInstance().getPayListener();
        }
        if (payListener != null) {
            payListener.onGpStatus(errorMsg);
        }
    }

    /**
     * Rebuilds an OrderParam from the purchase's type, signature and original JSON for server
     * verification, then launches with the same three values; unlike handleOrder, it sends no
     * report.
     */
    private void handlePurchase(final Purchase purchase) {
        OrderParam orderParam = new OrderParam();
        orderParam.currBuyType = purchase.getItemType();
        orderParam.dataSignature = purchase.getSignature();
        orderParam.purchaseData = purchase.getOriginalJson();

        ApiClient.getInstance().verifyGooglePay(activity, orderParam, new ApiClient.PayCallback() {
            @Override
            public void onVerified() {
                launchPurchase(purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
            }
        });
    }
}
