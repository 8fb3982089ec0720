/*
 * Turns the raw HTTP response strings from the SDK's server calls into saved account state, config
 * and user feedback. Every public handler wraps the response in ApiResponse and branches on
 * isSuccess(). The account handlers build a UserInfo from the data fields on success and pass it
 * through AccountUtils: a save by account type, then addAccount, saveUserInfo and setCurrentUser,
 * in that order. They then report a statistic and start ReportScheduler. On failure, numeric codes
 * become localized text through getErrorMessage and go to toasts, listeners or the caller's
 * callback, and the order, SMS-code and global-config handlers hand their parsed values to
 * callbacks or ConfigManager. All text lookups read OSApplication.sContext, so it must already be
 * set when any handler runs.
 */
package com.melretec.ossdk.agent.response;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSCheckLoginListener;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.manager.ActivityStack;
import com.melretec.ossdk.agent.manager.AreaCode;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.manager.GlobalBean;
import com.melretec.ossdk.agent.model.LoginRequest;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSApplication;
import com.melretec.ossdk.agent.ui.OSPhoneLoginActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.DialogUtil;
import com.melretec.ossdk.agent.util.LoginNotifier;
import com.melretec.ossdk.agent.util.ReportScheduler;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler {
    /**
     * Log tag shared by every handler; on most failure paths the whole raw response string is
     * logged at info level under it.
     */
    private static final String TAG = "OSSDK";

    /**
     * Sends a login failure to one of two SDK listeners, chosen by the static
     * OS3LoginActivity.loginType. The text sent is always getErrorMessage(errcode), and a missing
     * listener is only logged, so the caller never learns that nobody was told.
     */
    private static void notifyLoginFailure(int errcode, String msg) {
        String errmsg = getErrorMessage(errcode);
        // Only loginType 0 reaches the login listener; any other value, for example 1, goes to the
        // switch-account listener.
        if (OS3LoginActivity.loginType == 0) {
            OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
            if (loginListener != null) {
                loginListener.osLoginFail(errmsg);
            } else {
                Log.e(TAG, "getLoinListener == null");
            }
        } else {
            OSSwitchAccountListener switchListener = FoyoOSSDK.getInstance().getSwitchAccountListener();
            if (switchListener != null) {
                switchListener.osLoginFail(errmsg);
            } else {
                Log.e(TAG, "getSwitchAccountListener == null");
            }
        }
    }

    /**
     * Maps a server error code to a localized string, looked up by resource name through
     * ResourceUtil.getStringId and then the resources of OSApplication.sContext. Every case
     * assigns msg, the default included, so the starting empty string is never returned. Any code
     * not listed, such as 0, a positive value or -2902, gives the fyos_unknown_error text. For
     * example, -2213 gives the fyos_pwd_incorrect text.
     */
    private static String getErrorMessage(int errcode) {
        String msg = "";
        switch(errcode) {
            case -1001: // 签名不匹配
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sign_error"));
                break;
            case -1002: // 签名过期
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_time_expired"));
                break;
            case -1003: // 服务器错误
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_system_error"));
                break;
            case -1004: // ip非法
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_ip_illegil"));
                break;
            case -1005: // IP访问频繁
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_request_too_frequent"));
                break;
            case -1006: // IP访问超量
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_request_too_much"));
                break;
            case -1011: // 基本参数为空
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_base_param_empty"));
                break;
            case -1012: // 基本参数版本非法
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_version_not_compare"));
                break;
            case -1013: // 自定义参数错误
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_base_param_error"));
                break;
            case -1021: // 请求错误
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_curl_error"));
                break;
            case -1022: // 请求信息为空
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_response_empty"));
                break;
            case -1023:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_response_illegil"));
                break;
            case -1024: // 无访问地址
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_api_url_empty"));
                break;
            // The -21xx codes map to the game-id resources (empty, not existing, closed).
            case -2101: // 游戏ID为空
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_gameid_empty"));
                break;
            case -2102:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_game_not_exist"));
                break;
            case -2103:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_game_closed"));
                break;
            // The -22xx codes map to user, token and password resources; -2203 and -2204 are not
            // listed and fall to the default.
            case -2201: // 用户名已存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_username_exist"));
                break;
            case -2202: // 用户不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_user_not_exist"));
                break;
            case -2205:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_user_test_param_error"));
                break;
            case -2206: // 标记创建出错
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_token_create_error"));
                break;
            case -2207: // 标记不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_token_not_exist"));
                break;
            case -2208: // 标记已过期
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_token_illegil"));
                break;
            case -2209: // 标记不匹配
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_token_invalid"));
                break;
            case -2210: // 重置密码超时
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_pwd_set_timeout"));
                break;
            case -2211: // 密码尚未进行设置操作
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_pwd_not_set"));
                break;
            case -2212: // 两次密码相同
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_pwd_already_set"));
                break;
            case -2213: // 密码错误
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_pwd_incorrect"));
                break;
            case -2214:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_user_locked"));
                break;
            case -2215:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_user_disabled_contact_customer"));
                break;
            // The -23xx codes map to the email resources; handleEmailRegister, handleLogin and
            // handleSendCodeResult also test some of them directly before using this table.
            case -2301: // 邮箱非法
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_illegil"));
                break;
            case -2302: // 邮箱已经注册
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_exist"));
                break;
            case -2303: // 邮箱不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_not_exist"));
                break;
            case -2304: // 用户邮箱还未绑定
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_unbound"));
                break;
            case -2305: // 用户邮箱已经绑定
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_bound"));
                break;
            case -2306: // 邮箱已验证
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_verified"));
                break;
            case -2307: // 邮箱未验证
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_unverified"));
                break;
            case -2308: // 邮件发送失败
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_email_send_fail"));
                break;
            // The -24xx codes map to account-limit and device-membership resources.
            case -2401: // 已达最大账号数
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_account_reached_max"));
                break;
            case -2402:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_account_not_exist"));
                break;
            case -2403: // 该设备不是该帐号注册设备
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_account_not_member"));
                break;
            // The -25xx codes map to the auth-code and auth-file resources.
            case -2501: // 授权码错误
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_auth_code_error"));
                break;
            case -2502: // 授权文件不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_auth_file_not_found"));
                break;
            case -2503: // 授权基本参数为空
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_auth_base_params_empty"));
                break;
            // The -26xx codes map to payment-type and payment-URL resources.
            case -2601: // 支付类型接口不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_paytype_not_exist"));
                break;
            case -2602: // 支付接口不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_payapi_not_exist"));
                break;
            case -2603: // 支付渠道非法
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_paycid_illegil"));
                break;
            case -2604: // 游戏禁用改支付方式
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_paytype_gid_deny"));
                break;
            case -2605: // 用户禁用改支付方式
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_paytype_user_deny"));
                break;
            case -2606: // 支付URL获取失败
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_payurl_create_failure"));
                break;
            // The -27xx codes map to order resources; handleOrderResult passes these strings to
            // its OrderCallback.
            case -2701: // 增加账单已存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_exist"));
                break;
            case -2702: // 账单不存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_not_exist"));
                break;
            case -2703:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_oid_empty"));
                break;
            case -2704: // 账单创建失败
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_create_failure"));
                break;
            case -2705: // 账单重复
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_pay_duplicate"));
                break;
            case -2706: // 账单状态更新失败
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_status_failure"));
                break;
            case -2707: // 应用不存在或被禁用
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_status_app_failure"));
                break;
            case -2708: // 账单与应用不匹配
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_app_unmatch"));
                break;
            case -2709: // 未确认支付账单
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_nopaid"));
                break;
            case -2710: // 账单非法
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_illegil"));
                break;
            case -2711: // 账单对应平台支付状态异常
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_plt_status_error"));
                break;
            case -2712: // 账单已发货
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_order_charged"));
                break;
            case -2713: // 账单商品ID与提交商品ID不一致
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_goodsid_nomatch"));
                break;
            case -2714: // 支付渠道与支付方式不匹配
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_tm_unmatch"));
                break;
            case -2715: // 商品Id得存在
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_product_id_exist"));
                break;
            // The -28xx codes map to the charge-callback resources.
            case -2801:  // 支付回调中
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_charge_process_running"));
                break;
            case -2802:  // 支付回调调用APP接口失败
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_charge_app_failure"));
                break;
            // The -29xx codes map to the SMS-code resources; -2902 has no case and falls to the
            // default.
            case -2901:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_no_got_sms_code"));
                break;
            case -2903:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sms_code_invalied"));
                break;
            case -2904:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sms_code_past_due"));
                break;
            case -2905:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sms_code_used"));
                break;
            case -2906:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sms_code_double_checked_timeout"));
                break;
            case -2907:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_sms_code_limit"));
                break;
            // The -30xx codes map to area-code and phone-number resources; codes such as -3004 and
            // -3007 to -3009 have no case and get the unknown-error text.
            case -3001:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_area_code_invalied"));
                break;
            case -3002:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_phone_num_registered"));
                break;
            case -3003:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_phone_num_unregistered"));
                break;
            case -3005:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_phone_num_binded"));
                break;
            case -3006:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_user_bind_phone_num"));
                break;
            case -3010:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_phone_num_error"));
                break;
            // The catch-all for every unlisted code, so callers always get some displayable text.
            default:
                msg = OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_unknown_error"));
        }

        return msg;
    }

    /**
     * 处理邮箱注册结果信息
     * @param response http响应
     */
    public static void  handleEmailRegister(Context context, String response, String pwd, boolean isAutoLogin) {
        // The data fields below are read straight from getData() with no null check, unlike
        // handleLogin.
        ApiResponse apiResponse = new ApiResponse(response);
        if(apiResponse.isSuccess()) { // 注册成功

            // 保存账号信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(apiResponse.getData().optString("userid"));
            // The password is kept only when the caller asked for auto login; otherwise an empty
            // string is stored on the account.
            userInfo.setPassword(isAutoLogin ? pwd : "");
            userInfo.setToken(apiResponse.getData().optString("token"));
            userInfo.setEmail(apiResponse.getData().optString("email"));
            userInfo.setEmailState(apiResponse.getData().optString("email_status"));
            userInfo.setNickName(apiResponse.getData().optString("nickname"));
            userInfo.setUserType(apiResponse.getData().optString("utype"));
            userInfo.setAutoLogin(apiResponse.getData().optString("auto_login"));
            // optInt gives 0 when "unionid" is missing or not numeric, so a missing value is
            // stored as 0 without an error.
            userInfo.setUnionid(apiResponse.getData().optInt("unionid"));
            // Email registration saves the account to the email list; handlePhoneRegister uses
            // savePhoneAccount at this step instead.
            AccountUtils.saveEmailAccount(userInfo);
            AccountUtils.addAccount(userInfo);
            AccountUtils.saveUserInfo(userInfo);
            // The user becomes current only after being saved, so ReportScheduler.start() below
            // runs with the new user in place.
            AccountUtils.setCurrentUser(userInfo);

            // 记录统计信息
            ApiClient.getInstance().reportStatistic("103", null, 0);
            ReportScheduler.start();

            // Email registration ends with a success dialog built from the returned email address.
            // It does not notify LoginNotifier or finish the activity stack, which
            // handlePhoneRegister does.
            DialogUtil.createRegisterSuccessDialog(context, userInfo.getEmail()).show();

        } else { // 注册失败
            // Two email codes get their own toast text; every other code gets the generic
            // register-failure text rather than the mapped message.
            if(apiResponse.getCode() == -2301) { // 邮箱格式错误
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_illegil")));
            } else if(apiResponse.getCode() == -2302) { // 邮箱已注册
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_exist")));
            } else {
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_register_fail")));
            }
            // The failure also reaches the login or switch-account listener through
            // notifyLoginFailure, chosen by loginType.
            notifyLoginFailure(apiResponse.getCode(), apiResponse.getMessage());
            Log.i(TAG, response);
        }
    }

    /**
     * Handles a phone-number registration response, saves the new account as a phone account and
     * closes the SDK screens on success.
     */
    public static void handlePhoneRegister(Context context, String response, String pwd) {
        ApiResponse apiResponse = new ApiResponse(response);
        if(apiResponse.isSuccess()) { // 注册成功

            // 保存账号信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(apiResponse.getData().optString("userid"));
            // Unlike email registration, the password is stored without any condition.
            userInfo.setPassword(pwd);
            userInfo.setToken(apiResponse.getData().optString("token"));
            userInfo.setEmail(apiResponse.getData().optString("email"));
            userInfo.setEmailState(apiResponse.getData().optString("email_status"));
            userInfo.setNickName(apiResponse.getData().optString("nickname"));
            userInfo.setUserType(apiResponse.getData().optString("utype"));
            userInfo.setAutoLogin(apiResponse.getData().optString("auto_login"));
            userInfo.setUnionid(apiResponse.getData().optInt("unionid"));
            // The area code and number come from "phone_code" and "mobile" and are set before
            // savePhoneAccount, which gets the whole UserInfo.
            userInfo.setAreaCode(apiResponse.getData().optString("phone_code"));
            userInfo.setPhoneNum(apiResponse.getData().optString("mobile"));
            // Tag 1 marks a phone account, the same value handleLogin and handleCheckLogin test
            // for their phone branch.
            userInfo.setTag(1); // 默认手机登录
            AccountUtils.savePhoneAccount(userInfo);
            AccountUtils.addAccount(userInfo);
            AccountUtils.saveUserInfo(userInfo);
            AccountUtils.setCurrentUser(userInfo);

            // 记录统计信息
            ApiClient.getInstance().reportStatistic("103", null, 0);
            ReportScheduler.start();

            // Success is announced before the toast and before finishAll closes the SDK
            // activities.
            LoginNotifier.notifyLoginSuccess();
            ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_phone_register_success")));
            ActivityStack.getInstance().finishAll();

        } else { // 注册失败
            // The same two email codes as in email registration are tested here; any other code
            // shows the getErrorMessage text.
            if(apiResponse.getCode() == -2301) { // 邮箱格式错误
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_illegil")));
            } else if(apiResponse.getCode() == -2302) { // 邮箱已注册
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_exist")));
            } else {
                ToastUtil.showCustomToast(getErrorMessage(apiResponse.getCode()));
            }

            // This failure goes only to the login listener, whatever OS3LoginActivity.loginType
            // holds, unlike notifyLoginFailure.
            OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
            if(loginListener != null) {
                loginListener.osLoginFail(getErrorMessage(apiResponse.getCode()));
            }
            Log.i(TAG, response);
        }
    }

    /**
     * 处理登录结果信息
     * @param response http响应
     */
    public static void handleLogin(String response, String password, Dialog dialog, boolean rememberPwd, int tag) {
        // Handles a password login response. The caller's tag picks the account kind: 0 email, 1
        // phone.
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) { // 登录成功
            JSONObject jsonObject = apiResponse.getData();
            // A success without a data object is treated as a failure; its code still goes through
            // getErrorMessage, so a code missing from the table gives the unknown-error text.
            if(jsonObject == null) {
                notifyLoginFailure(apiResponse.getCode(), getErrorMessage(apiResponse.getCode()));
                return ;
            }
            // 保存账号信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(jsonObject.optString("userid"));
            // The password is kept only when rememberPwd is true; otherwise an empty string
            // replaces it.
            userInfo.setPassword(rememberPwd ? password : "");
            userInfo.setToken(jsonObject.optString("token"));
            userInfo.setEmail(jsonObject.optString("email"));
            userInfo.setEmailState(jsonObject.optString("email_status"));
            userInfo.setNickName(jsonObject.optString("nickname"));
            userInfo.setUserType(jsonObject.optString("utype"));
            userInfo.setAutoLogin(jsonObject.optString("auto_login"));
            userInfo.setUnionid(jsonObject.optInt("unionid"));
            // The tag is stored on the user. A value other than 0 or 1 skips both typed saves but
            // still goes through addAccount, saveUserInfo and setCurrentUser.
            userInfo.setTag(tag);
            if(tag == 0) {
                AccountUtils.saveEmailAccount(userInfo);
            } else if(tag == 1) {
                // The phone fields are read only for tag 1; email logins never set them.
                userInfo.setPhoneNum(jsonObject.optString("mobile"));
                userInfo.setAreaCode(jsonObject.optString("phone_code"));
                AccountUtils.savePhoneAccount(userInfo);
            }
            AccountUtils.addAccount(userInfo);
            AccountUtils.saveUserInfo(userInfo);
            AccountUtils.setCurrentUser(userInfo);

            // 记录统计信息
            ApiClient.getInstance().reportStatistic("105", null, 0);
            ReportScheduler.start();
            // Listeners are told of success before the dialog is dismissed and the activity stack
            // is finished.
            LoginNotifier.notifyLoginSuccess();

            // The dialog may be null or already hidden, and both cases skip the dismiss.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            ActivityStack.getInstance().finishAll();
        } else { // 登录失败
            // A first toast picks one of three fixed texts by code, then a second toast shows the
            // getErrorMessage text, so the user sees two messages for one failure.
            if (apiResponse.getCode() == -2303) { // 邮箱未注册
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_not_exist")));
            } else if(apiResponse.getCode() == -2301) {
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_illegil")));
            } else {
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_login_fail_retry")));
            }

            ToastUtil.showCustomToast(getErrorMessage(apiResponse.getCode()));
            // The failure then goes to the login or switch-account listener according to
            // loginType.
            notifyLoginFailure(apiResponse.getCode(), getErrorMessage(apiResponse.getCode()));
            Log.i(TAG, response);
        }
    }

    /**
     * 处理自动登录信息
     * @param response http响应
     */
    public static void handleAutoLogin(Context context, String response) {
        // Handles an auto-login response. Unlike the other login handlers it reads the fields
        // through ApiResponse.getString and getInt.
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) { // 登录成功

            // 保存账号信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(apiResponse.getString("userid"));
            userInfo.setToken(apiResponse.getString("token"));
            userInfo.setEmail(apiResponse.getString("email"));
            userInfo.setEmailState(apiResponse.getString("email_status"));
            userInfo.setNickName(apiResponse.getString("nickname"));
            userInfo.setUserType(apiResponse.getString("utype"));
            userInfo.setAutoLogin(apiResponse.getString("auto_login"));
            // The is_new value is stored here and in handleCheckLogin, but not in the register or
            // password-login handlers.
            userInfo.setIsnew(apiResponse.getString("is_new"));
            userInfo.setUnionid(apiResponse.getInt("unionid"));

            // Only when isVip() holds is the user added to the email or phone account lists;
            // otherwise the user is only saved and made current below.
            if(userInfo.isVip()) {
                String email = apiResponse.getString("email");
                String mobile = apiResponse.getData().optString("mobile");
                String areacode = apiResponse.getData().optString("phone_code");

                // Email is preferred. The phone branch runs only when the email is empty and both
                // mobile and area code are present; if all are empty the user is added to no list.
                if(!TextUtils.isEmpty(email)) {
                    AccountUtils.saveEmailAccount(userInfo);
                    AccountUtils.addAccount(userInfo);
                } else if(!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(areacode)) {
                    userInfo.setPhoneNum(mobile);
                    userInfo.setAreaCode(areacode);
                    AccountUtils.savePhoneAccount(userInfo);
                    AccountUtils.addAccount(userInfo);
                }

            }

            // These two calls run whatever the isVip() outcome, so every successful auto login
            // replaces the current user.
            AccountUtils.saveUserInfo(userInfo);
            AccountUtils.setCurrentUser(userInfo);

            // 记录统计信息
            ApiClient.getInstance().reportStatistic("105", null, 0);
            ReportScheduler.start();
        } else {
            // A failure only logs and shows the mapped toast; no listener is told.
            Log.i(TAG, response);
            ToastUtil.showCustomToast(getErrorMessage(apiResponse.getCode()));
        }
    }

    /**
     * On success the caller's PayCallback gets onVerified(). On failure the server's own message,
     * not the getErrorMessage text, goes to the pay listener.
     */
    public static void handleLogoutResult(ApiClient.PayCallback callback, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if(apiResponse.isSuccess()) {
            if(callback != null) {
                callback.onVerified();
            }
        } else {
            Log.i(TAG, response);
            notifyPayStatus(apiResponse.getMessage());
        }
    }

    /**
     * Forwards a status string to the pay listener's onGpStatus; when no pay listener is
     * registered the status is dropped.
     */
    private static void notifyPayStatus(String status) {
        OSPayListener payListener = FoyoOSSDK.getInstance().getPayListener();
        if(payListener != null) {
            payListener.onGpStatus(status);
        }
    }

    /**
     * 处理自动登录信息
     * @param response http响应
     */
    public static void handleSessionRefresh(String response) {
        // Refreshes only the id, token, nickname, unionid and email. For the stored account they are
        // set on the stored user, so what the answer lacks (password, tag, phone, user type, quick
        // login) is kept; another account starts from a new UserInfo.
        ApiResponse apiResponse = new ApiResponse(response);
        // Failure only logs; no toast, listener or callback is told.
        if (apiResponse.isSuccess()) { // 登录成功

            // 保存账号信息
            UserInfo userInfo = AccountUtils.getLastUserInfo();
            // The response's userid is the receiver of equals, so the stored user being null is
            // checked first and a missing stored user falls to a new UserInfo.
            if (userInfo == null || !apiResponse.getString("userid").equals(userInfo.getUserId())) {
                userInfo = new UserInfo();
            }
            userInfo.setUserId(apiResponse.getString("userid"));
            userInfo.setToken(apiResponse.getString("token"));
            userInfo.setNickName(apiResponse.getString("nickname"));
            userInfo.setUnionid(apiResponse.getInt("unionid"));
            userInfo.setEmail(apiResponse.getString("email"));
            AccountUtils.saveUserInfo(userInfo);
            AccountUtils.setCurrentUser(userInfo);

            // 记录统计信息
            ApiClient.getInstance().reportStatistic("105", null, 0);
            ReportScheduler.start();
        } else {
            Log.i(TAG, response);
        }
    }

    /**
     * 处理当前用户登录信息
     * @param response http响应
     */
    public static void handleCheckLogin(OSCheckLoginListener listener, String response, String password, int tag) {
        // Handles a check of the current login. Its result goes to an OSCheckLoginListener as a
        // LoginRequest, or to checkFailed.
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) { // 登录成功

            // 保存账号信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(apiResponse.getString("userid"));
            userInfo.setToken(apiResponse.getString("token"));
            userInfo.setEmail(apiResponse.getString("email"));
            userInfo.setEmailState(apiResponse.getString("email_status"));
            userInfo.setNickName(apiResponse.getString("nickname"));
            userInfo.setUserType(apiResponse.getString("utype"));
            userInfo.setAutoLogin(apiResponse.getString("auto_login"));
            userInfo.setIsnew(apiResponse.getString("is_new"));
            userInfo.setUnionid(apiResponse.getInt("unionid"));
            // Password and tag come from the caller, not the response, and are stored as given.
            userInfo.setPassword(password);
            userInfo.setTag(tag);

            // A successful check marks the user for quick login; the failure path clears the same
            // flag on the stored user.
            userInfo.setQuickLogin(true);

            // As in handleAutoLogin, only users for whom isVip() holds are added to a typed
            // account list, chosen here by tag rather than by which fields are present.
            if(userInfo.isVip()) {
                if(tag == 0) {
                    AccountUtils.saveEmailAccount(userInfo);
                    AccountUtils.addAccount(userInfo);
                } else if(tag == 1) {
                    userInfo.setPhoneNum(apiResponse.getData().optString("mobile"));
                    userInfo.setAreaCode(apiResponse.getData().optString("phone_code"));
                    AccountUtils.savePhoneAccount(userInfo);
                    AccountUtils.addAccount(userInfo);
                }

            }

            // Saving and setting the current user run for every success, whatever the isVip()
            // outcome or the tag.
            AccountUtils.saveUserInfo(userInfo);
            AccountUtils.setCurrentUser(userInfo);

            LoginRequest request = new LoginRequest();
            request.uid = userInfo.getUserId();
            request.nickName = userInfo.getNickName();
            request.token = userInfo.getToken();
            // Extra is built by string concatenation, for example {"isVisitor":true} or
            // {"isVisitor":false}.
            request.extra = "{\"isVisitor\":" + userInfo.isVisitor() + "}";

            // The scheduler starts, but unlike the other login paths no statistic is reported
            // here.
            ReportScheduler.start();

            // checkSuccess runs after the user is saved and made current, so the listener sees the
            // new state.
            if(listener != null) {
                listener.checkSuccess(request);
            }
        } else {
            Log.i(TAG, response);
            // Assumes AccountUtils.getLastUserInfo() returns a stored user. The result is used without
            // a null check.
            UserInfo userInfo = AccountUtils.getLastUserInfo();
            // The stored user's quick-login flag is cleared and saved before the listener is told.
            userInfo.setQuickLogin(false);
            AccountUtils.saveUserInfo(userInfo);

            if(listener != null) {
                listener.checkFailed();
            }

            // Of all failure codes, only -2215 shows a toast here.
            if(apiResponse.getCode() == -2215) {

                ToastUtil.showCustomToast(getErrorMessage(apiResponse.getCode()));
            }

            // Only tag 4 passes the failure on to the login or switch-account listener; for other
            // tags checkFailed is the only signal.
            if(tag == 4) { // 自动登录
                notifyLoginFailure(apiResponse.getCode(), getErrorMessage(apiResponse.getCode()));
            }
        }
    }

    /**
     * 处理验证码发送结果
     * @param context 上下文
     * @param response http响应
     * @param type 类型 0 发送邮箱验证码，1发送手机验证码
     */
    public static void handleSendCodeResult(Context context, int type, String response) {
        // Handles a code-sending result; type 0 means email, and any other value takes the phone
        // text.
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) {
            // The success text is picked by type: 0 gives the email-sent text, anything else the
            // phone password-reset text.
            ToastUtil.showCustomToast(type == 0 ? OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_send_email_success")) : OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_phone_reset_pwd_success")));
            // The SDK activities are closed first, then for type 1 the phone login screen is
            // opened fresh with fromType 0.
            ActivityStack.getInstance().finishAll();
            if(1 == type) {
                Intent intent = new Intent(context, OSPhoneLoginActivity.class);
                intent.putExtra("fromType", 0);
                context.startActivity(intent);
            }
        } else {
            // Failure codes are tested one by one, and only -1001 uses the getErrorMessage table.
            if (apiResponse.getCode() == -2301) {
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_illegil")));
            } else if(apiResponse.getCode() == -2307) {
                // For -2307 two resource strings are joined with a comma into one toast.
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_send_fail")) + "," + OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_unverified")));
            } else if(apiResponse.getCode() == -2202) { // 用户不存在
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_not_exist")));
            } else if(apiResponse.getCode() == -2303) { // 邮箱未注册
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_no_register")));
            } else if(apiResponse.getCode() == -1001) { // 签名不匹配
                ToastUtil.showCustomToast(getErrorMessage(apiResponse.getCode()));
            } else {
                // Any other code shows the email-send-failure text, even when type is 1.
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_email_send_fail")));
            }
        }
    }

    /**
     * Passes the order id ("oid") and goods id ("goods_id") to the OrderCallback on success, or
     * the code and mapped message on failure; a null callback just drops the result.
     */
    public static void handleOrderResult(String response, ApiClient.OrderCallback callback) {
        ApiResponse apiResponse = new ApiResponse(response);
        if(apiResponse.isSuccess()) {
            String oid = apiResponse.getString("oid");
            String goodsId = apiResponse.getString("goods_id");
            if(callback != null) {
                callback.onSuccess(oid, goodsId);
            }
        } else {
            if(callback != null){
                callback.onError(apiResponse.getCode(), getErrorMessage(apiResponse.getCode()));
            }
            Log.i(TAG, response);
        }
    }

    /**
     * Builds a GlobalBean from the config response and installs it in ConfigManager. On failure
     * only the InitFailCallback is told, with the caller's context.
     */
    public static void handleGlobalConfig(Context context, ApiClient.InitFailCallback callback, String response) {
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) {
            GlobalBean bean = new GlobalBean();
            JSONObject data = apiResponse.getData();
            // With no data object the bean still gets an empty area-code list and a default
            // Agreement before init, so those two fields are never null on this path.
            if (data == null) {
                bean.phonecode = new ArrayList<AreaCode>();
                bean.agreement = new GlobalBean.Agreement();
                ConfigManager.getInstance().init(bean);
                return ;
            }

            // Missing keys become empty strings, because optString returns "" for them.
            bean.apiDomain = data.optString("api_domain");
            bean.tjDomain = data.optString("tj_domain");
            bean.httpDns = data.optString("http_dns");

            // When "agreement" is absent, bean.agreement is left as GlobalBean creates it, unlike
            // the no-data path above, which sets a new Agreement.
            JSONObject object = data.optJSONObject("agreement");
            if (object != null) {
                GlobalBean.Agreement agreement = new GlobalBean.Agreement();
                // The server's "state" goes into agreed and "url" into content.
                agreement.agreed = object.optString("state");
                agreement.content = object.optString("url");

                bean.agreement = agreement;
            }

            bean.floating = data.optString("floating");
            bean.bindtips = data.optString("bindtips");
            bean.mobile = data.optString("mobile");
            bean.password = data.optString("password");
            bean.autologin = data.optString("autologin");
            // "phonecode" is read twice: as a JSONArray for the parsed list, and through
            // optString, which gives the array's JSON text, for setAreaCodeJson.
            JSONArray array = data.optJSONArray("phonecode");
            bean.setAreaCodeJson(data.optString("phonecode"));
            // A missing or empty array leaves bean.phonecode as GlobalBean sets it; only a
            // non-empty array builds a new list.
            if (array != null && array.length() != 0) {
                bean.phonecode = new ArrayList<AreaCode>();
                for (int i = 0; i < array.length(); i++){
                    try {
                        // The object variable is reused for each array element; the agreement was
                        // already copied out above.
                        object = array.getJSONObject(i);
                        if (object != null) {
                            AreaCode ac = new AreaCode();
                            ac.code = object.optString("code");
                            ac.name = object.optString("name");

                            bean.phonecode.add(ac);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // ConfigManager gets the bean only here or on the no-data path, so a failed response
            // never reaches ConfigManager.init.
            ConfigManager.getInstance().init(bean);

        } else {
            if(callback != null) {
                callback.onInitFail(context);
            }
            Log.i(TAG, response);
        }
    }

    /**
     * Passes the "serial" and "smscode" data fields to the SendCodeCallback on success, or the
     * code and mapped message on failure.
     */
    public static void handleSmsCodeResult(String response, ApiClient.SendCodeCallback callback) {
        ApiResponse apiResponse = new ApiResponse(response);
        if(apiResponse.isSuccess()) {
            // The data object is used without a null check; missing keys give empty strings
            // through optString.
            String serial = apiResponse.getData().optString("serial");
            String smscode = apiResponse.getData().optString("smscode");
            if(callback != null) {
                callback.onSuccess(serial, smscode);
            }
        } else {
            if(callback != null){
                callback.onError(apiResponse.getCode(), getErrorMessage(apiResponse.getCode()));
            }
            Log.i(TAG, response);
        }
    }
}
