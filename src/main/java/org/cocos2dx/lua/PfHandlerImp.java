/*
 * Connects the request relay to the FoyoOSSDK platform SDK, adding AppsFlyer event tracking and
 * crash-report tagging. init must run first: it sets up both SDKs and registers listeners whose
 * login, logout, pay and switch outcomes answer under key 1 with the matching command. Login and
 * logout requests only start an SDK flow, so their command stays pending until a listener fires.
 * Pay, account switch, event data, quit and URL requests record a result straight away.
 * craeteOrder stores productId and price, and the pay-success listener reads them back for its
 * purchase event.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.jaltavio.utils.ConstantControl;
import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSInitStatusListener;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSLogoutListener;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.model.FyosRoleInfo;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.model.OSOrderParam;
import com.melretec.ossdk.agent.model.PayResult;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PfHandlerImp extends AsynSdkReq
{
    /**
     * Dev key passed to AppsFlyerLib.init.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Command number for opening a URL with a viewing app; dispatched only by this class's
     * doSdkReq.
     */
    private static final int SDK_REQ_OPEN_FB_URL = 101;

    /**
     * Values of the type field in an EXTENDDATA request; PURCHASECOMPLETE has no case in
     * sendEventData, so it only gets the plain result.
     */
    private static final int EVENT_DATA_CREATEROLE = 1;
    private static final int EVENT_DATA_SELECTROLE = 2;
    private static final int EVENT_DATA_UPGRADEROLE = 3;
    private static final int EVENT_DATA_ACTIVEPLAYER = 4;
    private static final int EVENT_DATA_UPGRADEVIP = 5;
    private static final int EVENT_DATA_FIRSTOPEN = 6;
    private static final int EVENT_DATA_PATCHCOMPLETE = 7;
    private static final int EVENT_DATA_PURCHASECOMPLETE = 8;

    /**
     * Written by craeteOrder from the latest order and read by the pay-success listener; empty
     * until a first order is built.
     */
    private String productId = "";
    private String price = "";

    /**
     * Does not call super.init, so it sets curActivity and isSdkInit itself.
     */
    @Override
    public void init(Activity activity) {
        // Tags the crash scene with the activity being initialised.
        CrashReport.setUserSceneTag(activity, ConstantControl.INIT);
        curActivity = activity;
        FoyoOSSDK.getInstance().init(curActivity);
        FoyoOSSDK.getInstance().setDebug(false);
        // AppsFlyerLib.init takes this listener, but each callback ignores its data.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, curActivity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking((Application) curActivity.getApplicationContext());
        // Every login outcome ends the LOGIN request with retCode RET_OP_SUCCESS, which clears
        // mSdkCmd even on failure; errno is 1 for success, 3 for failure and 2 for cancel, and the
        // failure text s is not passed on.
        FoyoOSSDK.getInstance().setLoginListener(new OSLoginListener() {
            @Override
            public void osLoginSuccess(LoginRequest loginRequest) {
                Log.i("lhtw", "osLoginSuccess: loginSuccess : id = " + loginRequest.uid);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_LOGIN_SUCCESS);
                    ret.put("uid", loginRequest.uid);
                    ret.put("token", loginRequest.token);
                    ret.put("nickName", loginRequest.nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The uid also becomes the crash-report and AppsFlyer user id before the result is
                // recorded.
                CrashReport.setUserId(loginRequest.uid);
                AppsFlyerLib.getInstance().setCustomerUserId(loginRequest.uid);
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGIN);
            }

            @Override
            public void osLoginFail(String s) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_LOGIN_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGIN);
            }

            @Override
            public void osLoginCancel() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_LOGIN_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGIN);
            }
        });
        // Ends the LOGOUT request with errno 21 on success or 23 on failure.
        FoyoOSSDK.getInstance().setLogoutListener(new OSLogoutListener() {
            @Override
            public void LogoutSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_LOGOUT_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGOUT);
            }

            @Override
            public void LogoutFailed() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_LOGOUT_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), LOGOUT);
            }
        });
        // Ends the PAY request a second time, after doSdkPay's immediate result; if getRet has not
        // run in between, this result replaces that one in the key-1 slot.
        FoyoOSSDK.getInstance().setPayListener(new OSPayListener() {
            @Override
            public void onSuccess(PayResult payResult) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_PAY_SUCCESS);
                    // Uses the price and productId of the latest order with a fixed TWD currency;
                    // price is sent as the given string, e.g. "150".
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("af_revenue", price);
                    eventValue.put("af_content_id", productId);
                    eventValue.put("af_currency", "TWD");
                    // A JSONException from the put above also skips this event.
                    AppsFlyerLib.getInstance().trackEvent(curActivity.getApplicationContext(), "af_purchase", eventValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CrashReport.setUserSceneTag(curActivity, ConstantControl.PAYEND);
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), PAY);
            }

            // A cancel reports errno 12, while onGpStatus below records nothing.
            @Override
            public void onCancel() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_PAY_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), PAY);
            }

            @Override
            public void onGpStatus(String s) {

            }
        });
        // Init status reports are ignored; isSdkInit is set at the end of init whatever they say.
        FoyoOSSDK.getInstance().setInitStatusListener(new OSInitStatusListener() {
            @Override
            public void callbackStatus(int i, String s) {

            }
        });
        // Switch outcomes answer under SWITCH_ACCOUNT with errno 31, 33 or 32; success also
        // returns uid, token and nickName and updates the AppsFlyer user id.
        FoyoOSSDK.getInstance().setSwitchAccountListener(new OSSwitchAccountListener() {
            @Override
            public void osLoginSuccess(LoginRequest loginRequest) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_SWITCHACCOUNT_SUCCESS);
                    ret.put("uid", loginRequest.uid);
                    ret.put("token", loginRequest.token);
                    ret.put("nickName", loginRequest.nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppsFlyerLib.getInstance().setCustomerUserId(loginRequest.uid);
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), SWITCH_ACCOUNT);
            }

            @Override
            public void osLoginFail(String s) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_SWITCHACCOUNT_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), SWITCH_ACCOUNT);
            }

            @Override
            public void osLoginCancel() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("errno", RET_SWITCHACCOUNT_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setRet(1, 2, RET_OP_SUCCESS, ret.toString(), SWITCH_ACCOUNT);
            }
        });
        // Set only after every listener is in place, so parseReq rejects requests with -1 until
        // then.
        isSdkInit = true;
        sendafOpenEvent();
    }
    /**
     * Sends the open event only while the preference file lacks hasAfOpen, then stores that flag
     * with apply, so later calls skip it until app data is cleared.
     */
    private void sendafOpenEvent() {
        SharedPreferences sp = curActivity.getSharedPreferences("af_opne_event", Context.MODE_PRIVATE);
        if (!sp.contains("hasAfOpen")){
            Map<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().trackEvent(curActivity, " af_open", eventValue);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("hasAfOpen", true);
            editor.apply();

        }
    }

    /**
     * Uses parseReq as the base class does; LOGIN and PAY also tag the crash scene first. A
     * command without a case here, such as ISLOGIN, gets no result and stays pending until
     * cancelSdkReq.
     */
    @Override
    public void doSdkReq(JSONObject data) {
        JSONObject jsonData = parseReq(data);
        if(jsonData == null) {
            return;
        }

        switch(mSdkCmd) {
            case LOGIN:
                CrashReport.setUserSceneTag(curActivity, ConstantControl.LOGIN);
                doSdkLogin(jsonData);
                break;
            case PAY:
                CrashReport.setUserSceneTag(curActivity, ConstantControl.PAY);
                doSdkPay(jsonData);
                break;
            case QUIT:
                doSdkQuit(jsonData);
                break;
            case SWITCH_ACCOUNT:
                doSdkSwitchAccout(jsonData);
                break;
            case EXTENDDATA:
                sendEventData(jsonData);
                break;
            case LOGOUT:
                doSdkLogout();
                break;
            case SDK_REQ_OPEN_FB_URL:
                openUrl(jsonData);
                break;
        }
    }
    /**
     * Always ends the EXTENDDATA request, even when type is missing (optInt gives 0) or has no
     * case. Level events fire only on listed milestones: rolelevel "35" sends af_level_35, "36"
     * sends none, and viplevel "6" sends af_VIP_6.
     */
    private void sendEventData(JSONObject data){
        int type = data.optInt("type");
        String rolelevel = data.optString("rolelevel","");
        String[] rolelevels = new String[]{"20","35","50"};
        String viplevel = data.optString("viplevel","");
        String[] viplevels = new String[]{"2","6","11"};
        Map<String, Object> eventValue = new HashMap<>();
        switch (type){
            case EVENT_DATA_CREATEROLE:
                // The create, select and upgrade cases pass submitData type codes 10, 11 and 12;
                // only 10 adds a creation time.
                FoyoOSSDK.getInstance().submitData(getFyosRoleInfo(data,10));
                AppsFlyerLib.getInstance().trackEvent(curActivity, "af_createrole", eventValue);
                break;
            case EVENT_DATA_SELECTROLE:
                FoyoOSSDK.getInstance().submitData(getFyosRoleInfo(data, 11));
                AppsFlyerLib.getInstance().trackEvent(curActivity, "af_login", eventValue);
                break;
            case EVENT_DATA_UPGRADEROLE:
                for (int i = 0; i < rolelevels.length ; i++) {
                    if (rolelevels[i].equals(rolelevel)){
                        AppsFlyerLib.getInstance().trackEvent(curActivity, "af_level_" + rolelevel, eventValue);
                    }
                }
                // Role data is submitted on every upgrade, not only on milestone levels.
                FoyoOSSDK.getInstance().submitData(getFyosRoleInfo(data, 12));
                break;
            case EVENT_DATA_ACTIVEPLAYER:
                AppsFlyerLib.getInstance().trackEvent(curActivity, "af_active_player", eventValue);
                break;
            // VIP upgrades only send AppsFlyer events; nothing goes to the platform SDK.
            case EVENT_DATA_UPGRADEVIP:
                for (int i = 0; i < viplevels.length; i++) {
                    if (viplevels[i].equals(viplevel)){
                        AppsFlyerLib.getInstance().trackEvent(curActivity, "af_VIP_" + viplevel, eventValue);
                    }
                }

                break;
            case EVENT_DATA_FIRSTOPEN:
                AppsFlyerLib.getInstance().trackEvent(curActivity, " af_open", eventValue);
                break;
            case EVENT_DATA_PATCHCOMPLETE:
                AppsFlyerLib.getInstance().trackEvent(curActivity, "af_patch_complete", eventValue);
                break;
        }
        setRet(1, 2, RET_OP_SUCCESS, null, EXTENDDATA);
    }
    /**
     * Only starts the SDK login; the result comes from the login listener registered in init.
     */
    private void doSdkLogin(JSONObject data) {
        FoyoOSSDK.getInstance().login(curActivity);
    }

    /**
     * Reports success at once without calling the SDK; switch outcomes arrive through the
     * switch-account listener.
     */
    private void doSdkSwitchAccout(JSONObject data) {
        setRet(1, 2, RET_OP_SUCCESS, null, SWITCH_ACCOUNT);
    }

    /**
     * The result comes from the logout listener.
     */
    private void doSdkLogout() {
        FoyoOSSDK.getInstance().logout();
    }

    /**
     * The immediate success with no data frees parseReq once the order is handed over; the payment
     * outcome comes later from the pay listener.
     */
    private void doSdkPay(JSONObject data) {
        FoyoOSSDK.getInstance().pay(craeteOrder(data));
        setRet(1, 2, RET_OP_SUCCESS, null, PAY);
    }

    /**
     * Maps orderId to ext, productId to goods id and serverId to sId, with missing keys as empty
     * strings; productPrice is only saved for the purchase event and is not set on the order.
     */
    private OSOrderParam craeteOrder(JSONObject data) {
        productId = data.optString("productId", "");
        price = data.optString("productPrice", "");
        OSOrderParam osOrderParam = new OSOrderParam();
        osOrderParam.setExt(data.optString("orderId", ""));
        osOrderParam.setGoodsId(data.optString("productId", ""));
        osOrderParam.setGoodsName(data.optString("productName", ""));
        osOrderParam.setRoleId(data.optString("roleId", ""));
        osOrderParam.setRoleName(data.optString("roleName", ""));
        osOrderParam.setsId(data.optString("serverId", ""));

        return osOrderParam;
    }

    /**
     * Copies role id, name, rolelevel and viplevel, and maps areaId and areaName to the server id
     * and name; only type 10 stamps roleCreateTime with the current epoch milliseconds as a
     * string.
     */
    private FyosRoleInfo getFyosRoleInfo(JSONObject data,int type){
        FyosRoleInfo fyosRoleInfo = new FyosRoleInfo();
        fyosRoleInfo.type = type;
        if (type == 10) {
            fyosRoleInfo.roleCreateTime = System.currentTimeMillis() + "";
        }
        fyosRoleInfo.roleId = data.optString("roleId", "");
        fyosRoleInfo.roleName = data.optString("roleName", "");
        fyosRoleInfo.roleLevel = data.optString("rolelevel", "");
        fyosRoleInfo.roleVipLevel = data.optString("viplevel", "");
        fyosRoleInfo.serverId = data.optString("areaId", "");
        fyosRoleInfo.serverName = data.optString("areaName", "");
        return fyosRoleInfo;
    }

    /**
     * Opens the url field with ACTION_VIEW, where a missing url gives an empty URI, and reports
     * success as soon as startActivity returns.
     */
    private void openUrl(JSONObject data) {
        String url = data.optString("url");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        curActivity.startActivity(intent);
        setRet(1, 2, RET_OP_SUCCESS, null, SDK_REQ_OPEN_FB_URL);
    }

    /**
     * These hooks pass the shared curActivity to the SDK, so they depend on init having run.
     */
    @Override
    protected void onResume() {
        FoyoOSSDK.getInstance().onResume(curActivity);
    }

    @Override
    protected void onPause() {
        FoyoOSSDK.getInstance().onPause(curActivity);
    }

    @Override
    protected void onDestroy() {
        FoyoOSSDK.getInstance().onDestory();
    }

    /**
     * super is an empty hook; the SDK receives every activity result unfiltered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FoyoOSSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

}
