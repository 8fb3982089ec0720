/*
 * Sends the SDK's account, payment, SMS-code, statistics, init-config and log-upload requests
 * through one shared request queue, and hands each reply to ResponseHandler or to a
 * caller-supplied callback. Most public methods follow the same path: take a timestamp in seconds,
 * pass the endpoint URL through transformUrl, fill a sorted TreeMap of parameters, add the value
 * SignUtils.sign computes over that map, then call sendRequest with a numeric what and an
 * anonymous listener. sendRequest checks connectivity, supplies the scrambled Sdk-Param value and,
 * when HttpDNS is on, the base host name, before queuing the request. The singleton owns both the
 * queue and the HttpDns service created in its constructor. Login-related failures are routed by
 * notifyLoginFailed according to OS3LoginActivity.loginType.
 */
package com.melretec.ossdk.agent.response;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.probe.IPProbeItem;
import com.melretec.ossdk.agent.FoyoOSSDK;
import com.melretec.ossdk.agent.listener.OSCheckLoginListener;
import com.melretec.ossdk.agent.listener.OSLoginListener;
import com.melretec.ossdk.agent.listener.OSPayListener;
import com.melretec.ossdk.agent.listener.OSSwitchAccountListener;
import com.melretec.ossdk.agent.manager.ConfigManager;
import com.melretec.ossdk.agent.model.FyosRoleInfo;
import com.melretec.ossdk.agent.model.OSOrderParam;
import com.melretec.ossdk.agent.model.UserInfo;
import com.melretec.ossdk.agent.ui.OS3LoginActivity;
import com.melretec.ossdk.agent.ui.OSApplication;
import com.melretec.ossdk.agent.ui.OSInitErrorActivity;
import com.melretec.ossdk.agent.util.AccountUtils;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.DeviceUtils;
import com.melretec.ossdk.agent.util.DialogUtil;
import com.melretec.ossdk.agent.util.LanguageUtil;
import com.melretec.ossdk.agent.util.LoginNotifier;
import com.melretec.ossdk.agent.util.Logger;
import com.melretec.ossdk.agent.util.NetworkUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;
import com.melretec.ossdk.agent.util.SdkConfig;
import com.melretec.ossdk.agent.util.SignUtils;
import com.melretec.ossdk.agent.util.ToastUtil;
import com.melretec.ossdk.agent.util.UrlSafeScrambler;
import com.google.pay.OrderParam;
import com.yanzhenjie.nohttp.Priority;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.n;
import com.yanzhenjie.nohttp.rest.f;
import com.yanzhenjie.nohttp.rest.g;
import com.yanzhenjie.nohttp.rest.i;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求客户端。负责 SDK 与服务器之间的 HTTP 通信，包括：
 * <ul>
 *   <li>登录 / 注册（邮箱、手机号、授权信息、puid）</li>
 *   <li>支付订单创建 / 验证（Google Pay）</li>
 *   <li>短信验证码 发送 / 校验</li>
 *   <li>密码重置（邮箱 / 手机号）</li>
 *   <li>统计上报、日志上传</li>
 *   <li>初始化配置获取</li>
 * </ul>
 *
 * <p><b>网络引擎：</b>基于 NoHttp 框架封装，请求投递至 {@link f}，
 * 响应通过 {@link com.yanzhenjie.nohttp.rest.b} 回调分发；业务数据经
 * {@link ResponseHandler} 解析后通过 SDK 提供的 Listener 接口回调上层。</p>
 *
 * <p><b>HTTP DNS 方案：</b>当 {@link ConfigManager#isHttpDnsEnabled()}
 * 返回 {@code true} 时，本类启用阿里云 HttpDNS 服务：
 * <ol>
 *   <li>{@link #initHttpDns()} 在构造阶段初始化 {@link HttpDnsService}，
 *       配置 {@link Urls.ApiUrls#baseUrl} 主机的 IP 探测与预解析；</li>
 *   <li>{@link #prefetchBaseHost()} 预取 base-host IP；</li>
 *   <li>{@link #transformUrl(String)} 在请求发起前将原 URL 中的 host
 *       替换为 HttpDNS 解析出的 IP；</li>
 *   <li>{@link #sendRequest(int, com.yanzhenjie.nohttp.rest.c, com.yanzhenjie.nohttp.rest.b)} 在请求上注入
 *       {@code Host} 头以保留原域名（URL 含 {@code tj/sdk/v1} 的请求除外）。</li>
 * </ol></p>
 *
 * <p>本类为单例，首次获取时通过双重检查加锁创建。</p>
 */
public class ApiClient {

    /**
     * 请求队列线程池大小
     */
    private static final int POOL_SIZE = 5;

    private int retryCount = 0;

    /**
     * Created in the constructor from n.a(POOL_SIZE). sendRequest is the only method that hands
     * requests to it, so every request shares this one queue.
     */
    private f requestQueue;

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed client, never one whose fields are still unset.
     */
    private static volatile ApiClient instance;

    /**
     * 初始化失败处理器。当服务器端全局配置获取失败时，
     * SDK 通过该回调提示用户当前环境不可用。
     */
    private static InitFailCallback initFailHandler = new InitFailCallback() {
        @Override
        public void onInitFail(Context context) {
            // reportDeviceInfo passes its Activity as the context. The same handler object is also
            // handed to ResponseHandler.handleGlobalConfig when a 200 reply arrives.
            Intent intent = new Intent(context, OSInitErrorActivity.class);
            context.startActivity(intent);
            Log.i("OSSDK", "initFailed !");
        }
    };

    /**
     * createOrder reports its own failures through onError with fixed codes: 63233 when no stored
     * user exists, 63234 when response.b().n() is not 200, and 63235 when the request fails.
     * onSuccess is reached only through ResponseHandler.handleOrderResult.
     */
    public interface OrderCallback {
        void onSuccess(String orderId, String goodsId);

        void onError(int code, String message);
    }

    /**
     * verifyGooglePay passes this to ResponseHandler.handleLogoutResult. No code in this class
     * calls onVerified directly, and the non-200 and failure paths leave it uncalled.
     */
    public interface PayCallback {
        void onVerified();
    }

    /**
     * sendSmsCode calls onError with the value of response.b().n() when that value is not 200.
     * When the request fails, onError gets the what value instead, which is 36 normally and 0 on
     * sendRequest's offline path. onSuccess is left to ResponseHandler.handleSmsCodeResult.
     */
    public interface SendCodeCallback {
        void onSuccess(String serial, String smscode);

        void onError(int code, String msg);
    }

    /**
     * verifySmsCode drives both methods directly from ApiResponse.isSuccess, so no ResponseHandler
     * method sits between the reply and this callback.
     */
    public interface VerifyCodeCallback {
        void onSuccess();

        void onError(String msg);
    }

    /**
     * 服务器初始化失败时的回调。
     */
    public interface InitFailCallback {
        void onInitFail(Context context);
    }

    /**
     * The queue is built before initHttpDns runs. Both steps run once, inside getInstance's lock,
     * so the HttpDns service already exists before any request method can reach transformUrl.
     */
    private ApiClient() {
        requestQueue = n.a(POOL_SIZE);
        initHttpDns();
    }

    /**
     * 获取网络请求客户端单例。
     *
     * @return ApiClient 实例
     */
    public static ApiClient getInstance() {
        // The first, unlocked check skips the class lock once the instance exists. The second
        // check inside the lock stops two threads that both saw null from each building a client
        // with its own queue.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Set by initHttpDns. transformUrl and prefetchBaseHost both return early while it is null,
     * and getDnsService exposes it to other callers.
     */
    private HttpDnsService dnsService;

    /**
     * Configures the service whatever ConfigManager.isHttpDnsEnabled says, because that flag is
     * read only later, on each request. The host comes from Urls.ApiUrls.baseUrl via
     * CommonUtil.getUrlHost, so the probe list and the pre-resolve list each hold exactly one
     * entry, the base host.
     */
    private void initHttpDns() {
        // 初始化 HttpDns
        dnsService = HttpDns.getService(OSApplication.sContext, "YOUR_HTTPDNS_ACCOUNT_ID");
        dnsService.setExpiredIPEnabled(true);
        dnsService.setLogEnabled(true);                          // 是否收集日志？
        dnsService.setHTTPSRequestEnabled(true);               // 是否开启 HTTPS 请求能力？
        dnsService.setPreResolveAfterNetworkChanged(true);     // 是否允许在网络状态切换时预解析？
        // There is a single probe item: the base host on port 443, the HTTPS port, which matches
        // setHTTPSRequestEnabled(true) above.
        List<IPProbeItem> ipProbeItemList = new ArrayList<IPProbeItem>();
        ipProbeItemList.add(new IPProbeItem(CommonUtil.getUrlHost(Urls.ApiUrls.baseUrl), 443));
        dnsService.setIPProbeList(ipProbeItemList);
        dnsService.setPreResolveHosts(
                new ArrayList<>(
                        Arrays.asList(CommonUtil.getUrlHost(Urls.ApiUrls.baseUrl))
                )
        );
        // 是否使用缓存的 IP？
        dnsService.setCachedIPEnabled(true);
    }

    public HttpDnsService getDnsService() {
        return dnsService;
    }

    /**
     * 提前获取base主机ip
     */
    public void prefetchBaseHost() {
        // 提前获取baseurl的ip信息
        if (dnsService == null) {
            // Returns quietly when the service was never created. Unlike transformUrl, this method
            // does not consult ConfigManager.isHttpDnsEnabled, so the lookup runs even when the
            // feature is switched off.
            return;
        }
        try {
            //通过域名得到对应ip
            URL base = new URL(Urls.ApiUrls.baseUrl);
            Logger.debug("originUrl host : " + base.getHost());
            // 通过调用HTTPDNS解析获取IP线路
            String ip = dnsService.getIpByHostAsync(base.getHost());
            // The address is only logged and never stored. Later requests look the host up again
            // through transformUrl, and a null here only produces an error log.
            if (ip != null) {
                Logger.debug("firstTransformBaseHost Get IP: " + ip + " for host: " + base.getHost() + " from HTTPDNS successfully!");
            } else {
                Log.e("OSSDK", "firstTransformBaseHost ip is null !");
            }
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 实际请求前转换url的ip。
     * Http Dns通过getIpByHostAsync 异步得到ip
     *
     * @param originUrl 原始目标 URL
     * @return 转换后的 URL
     */
    private String transformUrl(String originUrl) {
        // Without the service the URL comes back unchanged. That is the same outcome as a disabled
        // flag, a null lookup or a malformed URL, so callers never receive null from this method.
        if (dnsService == null) {
            return originUrl;
        }
        String url = originUrl;

        // The flag is read on each call, so changing it in ConfigManager affects only requests
        // built after the change.
        if (ConfigManager.getInstance().isHttpDnsEnabled()) {
            Log.d("OSSDK", "http dns is open,start get ip");
            try {
                URL parsedUrl = new URL(originUrl);
                Logger.debug("originUrl host : " + parsedUrl.getHost());
                // 通过调用HTTPDNS解析获取IP线路
                String ip = dnsService.getIpByHostAsync(parsedUrl.getHost());
                if (ip != null) {
                    Log.d("OSSDK", "Get IP:" + ip + "  from HTTPDNS successfully!");
                    url = originUrl.replaceFirst(parsedUrl.getHost(), ip);
                } else {
                    Log.e("OSSDK", "Get IP: is null .transformOriginUrl ip is null !");
                }

            } catch (MalformedURLException exception) {
                // A parse failure is only printed, and url keeps its original value.
                exception.printStackTrace();
            }
        } else {
            Log.d("OSSDK", "http dns is close!");
        }
        Logger.debug("transform url : " + url);
        return url;
    }

    /**
     * 构建所有业务请求通用的 SDK 标识头。
     *
     * <p>包含字段：{@code puid}、{@code sdk_ver}、{@code gid}</p>
     *
     * @return 编码后的 Sdk-Param 头值，编码异常返回空字符串
     */
    private String buildSdkParam() {
        // The TreeMap orders the keys as gid, puid, sdk_ver, so the query string given to the
        // scrambler always has that order whatever the insertion order.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("puid", DeviceUtils.getDeviceId());
        // This 2.1 is repeated as sdk_ver in reportDeviceInfo and as ver in reportStatistic. The
        // copies are independent literals, so a version change must touch all of them.
        params.put("sdk_ver", "2.1");
        params.put("gid", SdkConfig.platformId);
        String result = "";
        try {
            String source = SignUtils.toQueryString(params);
            // scramble receives a fixed second argument. If toQueryString or scramble throws
            // UnsupportedEncodingException, result keeps its empty initial value, and sendRequest
            // still sends that empty string as Sdk-Param.
            result = UrlSafeScrambler.scramble(source, "H:2ROiSoO14XQdAn6:$");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * 发送网络请求到请求队列。所有业务方法最终均调用此方法。
     *
     * <p>执行流程：</p>
     * <ol>
     *   <li>网络可用性检测，不可用直接回调失败并提示用户；</li>
     *   <li>注入 {@code Sdk-Param} 头；</li>
     *   <li>若 HttpDNS 启用，为非 {@code tj/sdk/v1} 请求设置原始域名的 {@code Host} 头，
     *       IP 已在 {@link #transformUrl} 阶段替换；</li>
     *   <li>投递至 {@link #requestQueue} 异步执行。</li>
     * </ol>
     *
     * @param what       请求标识（用于区分请求类型，同时作为请求 tag）
     * @param request    NoHttp 请求对象
     * @param httpListener 响应监听器
     */
    private <T> void sendRequest(int what, com.yanzhenjie.nohttp.rest.c<T> request, com.yanzhenjie.nohttp.rest.b httpListener) {
        // When offline, the listener's b(int, g) is called with what 0 and a null response instead
        // of the caller's what, and the request is never queued. Each failure handler that reads
        // the response does so through describeResponse, which accepts null. Because the
        // dialog-showing a(int) is skipped here, a dialog created by the caller is never shown on
        // this path.
        if (!NetworkUtil.isNetworkConnected(OSApplication.sContext)) {
            showNetError();
            if (httpListener != null) {
                httpListener.b(0, null);
            }
            return;
        }
        // buildSdkParam runs on every request, so the value reflects DeviceUtils.getDeviceId() and
        // SdkConfig.platformId as they are at send time.
        request.a("Sdk-Param", buildSdkParam());
        // The same what is passed here as an Integer and again to the queue below.
        request.a(Integer.valueOf(what));

        // This looks only at the flag, not at whether transformUrl replaced the host. The Host
        // value is therefore set even when the lookup returned null, and also for uploadLogFile
        // and reportStatistic, which skip transformUrl, unless their URL contains tj/sdk/v1. The
        // host name always comes from Urls.ApiUrls.getBaseUrl(), not from the request's own URL.
        if (ConfigManager.getInstance().isHttpDnsEnabled()) {
            String host = Urls.ApiUrls.getBaseUrl();
            String requestUrl = request.a();
            Logger.debug("add Host baseURk : " + host);
            if (!requestUrl.contains("tj/sdk/v1")) {
                //增加Host头
                request.a("Host", CommonUtil.getUrlHost(host));
            }
        }
        requestQueue.a(what, request, httpListener);
    }

    /**
     * 登录失败时统一回调。根据当前登录场景分发到对应的 Listener。
     */
    private void notifyLoginFailed(String msg) {
        // A loginType of 0 routes the message to the login listener, and any other value routes it
        // to the switch-account listener. If the chosen listener is null, the message is dropped
        // without any log.
        if (OS3LoginActivity.loginType == 0) {
            OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
            if (loginListener != null) {
                loginListener.osLoginFail(msg);
            }
        } else {
            OSSwitchAccountListener switchListener = FoyoOSSDK.getInstance().getSwitchAccountListener();
            if (switchListener != null) {
                switchListener.osLoginFail(msg);
            }
        }
    }

    /**
     * 邮箱注册。将明文密码经 MD5 摘要后通过 {@link #sendRequest} 投递。
     *
     * @param activity  当前 Activity，用于显示 Loading 弹窗
     * @param email     邮箱地址
     * @param password  明文密码，内部转为 MD5
     * @param isAutoLogin 透传给响应处理的标志
     */
    public void registerByEmail(final Activity activity, final String email, final String password, final boolean isAutoLogin) {
        // The timestamp is whole seconds as a decimal string. Every signed request in this class
        // builds tm the same way, just before the URL is transformed.
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getRegUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        // Only the MD5 of the password is sent and included in the signature. The plain password
        // is kept and passed to ResponseHandler.handleEmailRegister.
        params.put("password", SignUtils.md5(password));
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        // sign is computed over params before they are added to the request, so the sign value is
        // not itself among the signed fields. Each endpoint passes its own constant to
        // SignUtils.sign, and registerByEmail and registerByPhone share the same one.
        request.c("sign", SignUtils.sign(params, "R:VnHoR9xgeow43CA:$"));
        request.a(params);
        // The dialog is created here but shown only from the listener's a(int) and dismissed from
        // b(int), so nothing appears if sendRequest takes its offline branch.
        final Dialog dialog = DialogUtil.createLoadingDialog(activity, activity.getString(ResourceUtil.getStringId("fyos_dialog_registering")));

        // what 18 identifies email registration. The listener passes the body and the plain
        // password on whatever response.b().n() holds; it is not first compared with 200.
        sendRequest(18, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                Logger.debug("requestEmailRegister onSucceed result: " + response.c());
                ResponseHandler.handleEmailRegister(activity, response.c().toString(), password, isAutoLogin);
            }

            @Override
            public void b(int what, g response) {
                // The failure goes through notifyLoginFailed, so while switching accounts
                // (loginType not 0) the switch-account listener receives it, not the login
                // listener.
                notifyLoginFailed("net err" + describeResponse(response));
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 邮箱登录。
     *
     * @param mActivity 当前 Activity
     * @param email     邮箱地址
     * @param password  明文密码
     * @param rememberPwd 透传给响应处理的标志
     */
    public void loginByEmail(final Activity mActivity, final String email, final String password, final boolean rememberPwd) {
        // Email and phone login use the same login URL and the same sign constant. Only the
        // parameter set and the type given to requestLogin differ: 0 here and 1 for phone.
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getLoginUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        // MD5 is applied here as well, and the plain password goes to requestLogin so
        // ResponseHandler.handleLogin can use it.
        params.put("password", SignUtils.md5(password));
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "L:EMT9AeHL8RKI42m:$"));
        request.a(params);
        // type 0 tells ResponseHandler.handleLogin that this login came from the email form.
        requestLogin(mActivity, request, password, rememberPwd, 0);
    }

    /**
     * 手机号登录。
     *
     * @param mActivity 当前 Activity
     * @param phoneCode 国际区号
     * @param mobile    手机号码
     * @param password  明文密码
     * @param rememberPwd 透传给响应处理的标志
     */
    public void loginByPhone(final Activity mActivity, String phoneCode, String mobile, String password, final boolean rememberPwd) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getLoginUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        // Marked Priority.HIGHEST, whereas loginByEmail keeps the request's default priority and
        // reportStatistic uses Priority.LOW.
        request.a(Priority.HIGHEST);
        TreeMap<String, String> params = new TreeMap<>();
        // The TreeMap orders these keys as mobile, password, phone_code, tm, ver, which is the
        // order SignUtils.sign receives them in.
        params.put("phone_code", phoneCode);
        params.put("mobile", mobile);
        params.put("password", SignUtils.md5(password));
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "L:EMT9AeHL8RKI42m:$"));
        request.a(params);
        // type 1 marks the phone form for ResponseHandler.handleLogin.
        requestLogin(mActivity, request, password, rememberPwd, 1);
    }

    /**
     * 发送登录请求并处理响应的通用方法。
     */
    private void requestLogin(Activity mActivity, com.yanzhenjie.nohttp.rest.c<String> request, final String password, final boolean rememberPwd, final int type) {
        // Shared by loginByEmail and loginByPhone. Both send with what 19, the same value
        // loginByAuth uses, and only type tells the response handler which form the request came
        // from.
        final Dialog dialog = DialogUtil.createLoadingDialog(mActivity, mActivity.getString(ResourceUtil.getStringId("fyos_login")));
        Log.d("OSSDK", "request login start...");
        sendRequest(19, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                // Unlike loginByPuid and checkLogin, this branch does not compare response.b().n()
                // with 200 before handing on the body. ResponseHandler.handleLogin also receives
                // the dialog, so it can act on it while b(int) dismisses it as well.
                ResponseHandler.handleLogin(response.c().toString(), password, dialog, rememberPwd, type);
            }

            @Override
            public void b(int what, g response) {
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
                // Network failures reach the SDK caller only through notifyLoginFailed, and the
                // toast comes from showNetError.
                notifyLoginFailed("onFailed" + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 通过授权信息登录。
     *
     * @param mActivity 当前 Activity
     * @param authId    授权 ID
     * @param auth      授权凭证
     */
    public void loginByAuth(final Activity mActivity, String authId, String auth) {
        // The timestamp is built the same way as in the other login methods, but this request
        // keeps the default priority.
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getAuthLoginUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("auth_id", authId);
        params.put("auth", auth);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        // This auth login uses its own sign constant, separate from the email/phone constant and
        // the puid constant.
        request.c("sign", SignUtils.sign(params, "L:t4u61C80HxV8aOjkC:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(mActivity, mActivity.getString(ResourceUtil.getStringId("fyos_login")));
        sendRequest(19, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                Logger.debug("requestLogin onSucceed result: " + response.c());
                // ResponseHandler.handleAutoLogin runs before LoginNotifier.checkVipAndLogin, the
                // same order loginByPuid uses after handleSessionRefresh. Neither call is guarded
                // by a 200 check here.
                ResponseHandler.handleAutoLogin(mActivity, response.c().toString());
                LoginNotifier.checkVipAndLogin(mActivity);
            }

            @Override
            public void b(int what, g response) {
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
                notifyLoginFailed("onFailed" + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 通过 puid 快速登录。
     *
     * @param mActivity 当前 Activity
     * @param puid      puid
     */
    public void loginByPuid(final Activity mActivity, String puid) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getQuickLoginUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        // Marked Priority.HIGHEST like phone login and checkLogin.
        request.a(Priority.HIGHEST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("puid", puid);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "L:bleV7slVSLVi9B8:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(mActivity, mActivity.getString(ResourceUtil.getStringId("fyos_login")));
        // what 16 identifies the puid login.
        sendRequest(16, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                // Only a value of 200 from response.b().n() reaches handleSessionRefresh and
                // checkVipAndLogin. Any other value, for example 500, becomes the message netWork
                // error code = 500 for notifyLoginFailed.
                if (response.b().n() == 200) {
                    ResponseHandler.handleSessionRefresh(response.c().toString());
                    LoginNotifier.checkVipAndLogin(mActivity);
                } else {
                    notifyLoginFailed("netWork error code = " + response.b().n());
                }
            }

            @Override
            public void b(int what, g response) {
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
                notifyLoginFailed("onFailed" + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 校验当前登录状态是否有效。
     *
     * @param context      上下文，用于显示 Loading 弹窗
     * @param userId       用户 ID
     * @param loginToken   登录令牌
     * @param password     透传给响应处理的字符串
     * @param tag          透传给响应处理的类型值
     * @param checkCb      校验结果回调
     */
    public void checkLogin(Context context, String userId, String loginToken, final String password, final int tag, final OSCheckLoginListener checkCb) {
        // userId and loginToken are sent as userid and token, signed together with tm and ver,
        // under what 20.
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getCkLoginUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        request.a(Priority.HIGHEST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("userid", userId);
        params.put("token", loginToken);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "C:Y9hyjwngIpVWZRh:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, context.getString(ResourceUtil.getStringId("fyos_login")));
        sendRequest(20, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                // A non-200 value calls only checkFailed. The request-failure path below calls
                // checkFailed too, and then also notifyLoginFailed and the network toast.
                if (response.b().n() == 200) {
                    ResponseHandler.handleCheckLogin(checkCb, response.c().toString(), password, tag);
                } else if (checkCb != null) {
                    checkCb.checkFailed();
                }
            }

            @Override
            public void b(int what, g response) {
                if (checkCb != null) {
                    checkCb.checkFailed();
                }
                // Because notifyLoginFailed is also called, a failed check reaches the login or
                // switch-account listener as well as checkCb.
                notifyLoginFailed("onFailed  = " + describeResponse(response));
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 请求通过邮箱重置密码。
     *
     * @param mActivity 当前 Activity
     * @param email     注册邮箱地址
     */
    public void requestPasswordReset(final Activity mActivity, String email) {
        // Only the email address is sent. The server reply decides what happens next, through
        // ResponseHandler.handleSendCodeResult.
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getPwdResetUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        // This shares its sign constant with resetPasswordByPhone, while the endpoint URLs differ.
        request.c("sign", SignUtils.sign(params, "R:VZMhb4aE05KkiFg:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(mActivity, mActivity.getString(ResourceUtil.getStringId("fyos_dialog_sending")));
        sendRequest(22, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                // The 0 passed to handleSendCodeResult marks the email flow, whereas
                // resetPasswordByPhone passes 1 for the phone flow.
                if (response.b().n() == 200) {
                    Logger.debug("requestForgetPwd onSucceed result: " + response.c());
                    ResponseHandler.handleSendCodeResult(mActivity, 0, response.c().toString());
                } else {
                    Log.e("OSSDK", "reset password fail!");
                    // The failure text is read from OSApplication.sContext resources rather than
                    // from mActivity.
                    ToastUtil.showToast(OSApplication.sContext.getResources().getString(ResourceUtil.getStringId("fyos_reset_pwd_fail")));
                }
            }

            @Override
            public void b(int what, g response) {
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
                // A failed reset request is reported through notifyLoginFailed, so a login or
                // switch-account listener hears about it even though this is not a login.
                notifyLoginFailed("net err=" + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 上报用户行为统计数据至统计服务器（{@link Urls.TjUrls#getClientUrl()}）。
     *
     * @param type     事件类型（evt 字段）
     * @param roleInfo 角色信息，可为 {@code null}
     * @param online   在线状态
     */
    public void reportStatistic(String type, FyosRoleInfo roleInfo, int online) {
        Log.i("OSSDK", "evt = " + type);

        // Every field starts as an empty string, so a null current user or a null roleInfo still
        // yields the full set of parameters, with those values empty.
        String userId = "";
        String serverId = "";
        String serverName = "";
        String roleId = "";
        String roleName = "";
        String roleCreateTime = "";
        String roleLevel = "";
        String roleVipLevel = "";

        // This uses AccountUtils.getCurrentUser, whereas createOrder uses
        // AccountUtils.getLastUserInfo.
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo != null) {
            userId = userInfo.getUserId();
        }
        if (roleInfo != null) {
            roleId = roleInfo.roleId;
            roleName = roleInfo.roleName;
            roleCreateTime = roleInfo.roleCreateTime;
            serverId = roleInfo.serverId;
            serverName = roleInfo.serverName;
            roleLevel = roleInfo.roleLevel;
            roleVipLevel = roleInfo.roleVipLevel;
        }

        String timeStamp = System.currentTimeMillis() / 1000 + "";
        TreeMap<String, String> params = new TreeMap<>();
        params.put("userid", userId);
        params.put("evt", type);
        params.put("puid", DeviceUtils.getDeviceId());
        params.put("gid", SdkConfig.platformId);
        params.put("sid", serverId);
        params.put("sname", serverName);
        params.put("roleid", roleId);
        params.put("rolename", roleName);
        params.put("role_create_time", roleCreateTime);
        params.put("level", roleLevel);
        params.put("vip", roleVipLevel);
        // ver is 2.1 here, the same literal as sdk_ver elsewhere, while signed requests send ver
        // v1.
        params.put("ver", "2.1");
        // The int is turned into its decimal text, so an online value of 1 is sent as 1.
        params.put("online", online + "");
        params.put("_sv", DeviceUtils.getOsVersion());
        params.put("_pm", DeviceUtils.getDeviceModel());
        params.put("_sr", DeviceUtils.getScreenResolution());
        params.put("_nt", DeviceUtils.getNetworkType());
        params.put("_isp", DeviceUtils.getSimOperator());
        params.put("tm", timeStamp);

        String transData = "";
        try {
            // The whole sorted query string is scrambled and sent as transdata; no sign value is
            // added. On an encoding failure transdata stays empty and the request is still sent.
            transData = UrlSafeScrambler.scramble(SignUtils.toQueryString(params), "C:TX5xMeiWjuGIf2Th20C2:$");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The statistics URL skips transformUrl and uses GET. sendRequest still adds the base host
        // name unless this URL contains tj/sdk/v1.
        com.yanzhenjie.nohttp.rest.c<String> request = new i(Urls.TjUrls.getClientUrl(), RequestMethod.GET);
        request.c("transdata", transData);
        request.a(Priority.LOW);
        // what 85. Apart from the success log, every listener method is empty, so a failed report
        // produces neither a toast nor a log line.
        sendRequest(85, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what, g response) {
                if (response.b().n() == 200) {
                    Logger.debug("requestStatistic onSucceed result: " + response.c());
                } else {
                    Log.e("OSSDK", "reset requestStatistic fail!");
                }
            }

            @Override
            public void a(int what) {}

            @Override
            public void b(int what, g response) {}

            @Override
            public void b(int what) {}
        });
    }

    /**
     * 创建支付订单。
     *
     * @param context    上下文
     * @param orderParam 订单参数（商品 ID、名称、价格、角色信息等）
     * @param mCallback 订单创建结果回调
     */
    public void createOrder(Context context, OSOrderParam orderParam, final OrderCallback mCallback) {
        // A stored user is required. Without one, onError(63233, login status err) is called and
        // nothing is sent.
        UserInfo userinfo = AccountUtils.getLastUserInfo();
        if (userinfo != null) {
            String userId = userinfo.getUserId();
            String timeStamp = System.currentTimeMillis() / 1000 + "";
            String targetUrl = Urls.ApiUrls.getOrderUrl();
            targetUrl = transformUrl(targetUrl);
            com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
            TreeMap<String, String> params = new TreeMap<String, String>();
            params.put("userid", userId);
            params.put("goods_id", orderParam.getGoodsId());
            params.put("goods_name", orderParam.getGoodsName());
            params.put("goods_price", orderParam.getGoodsPrice());
            // bundle_id is the calling app's package name taken from the given context, while gid
            // comes from SdkConfig.platformId.
            params.put("bundle_id", context.getPackageName());
            params.put("tpp_id", "102");
            params.put("cp_oid", orderParam.getCpOrderId());
            params.put("tpp_unit", orderParam.getTppUnit());
            params.put("gid", SdkConfig.platformId);
            params.put("sid", orderParam.getsId());
            params.put("roleid", orderParam.getRoleId());
            params.put("rolename", orderParam.getRoleName());
            params.put("ext", orderParam.getExt());
            params.put("tm", timeStamp);
            params.put("ver", "v1");
            request.c("sign", SignUtils.sign(params, "O:Xj9rhAFolGBE0OF:$"));
            request.a(params);
            // what 32. No loading dialog is used for order creation, so a(int) and b(int) are
            // empty.
            sendRequest(32, request, new com.yanzhenjie.nohttp.rest.b() {
                @Override
                public void a(int what) {}

                @Override
                public void a(int what, g response) {
                    if (response.b().n() == 200) {
                        Logger.debug("requestForgetPwd onSucceed result: " + response.c());
                        ResponseHandler.handleOrderResult(response.c().toString(), mCallback);
                    } else {
                        Log.e("OSSDK", "A network exception occurred while the order was being created！");
                        if (mCallback != null) {
                            // For example, a response.b().n() value of 502 gives onError(63234,
                            // net err code:502,please a later again).
                            mCallback.onError(63234, "net err code:" + response.b().n() + ",please a later again");
                        }
                    }
                }

                @Override
                public void b(int what, g response) {
                    Log.i("OSSDK", "onFailed = " + describeResponse(response));
                    if (mCallback != null) {
                        // Offline, this receives a null response and reports 63235 with the text
                        // response is null.
                        mCallback.onError(63235, "service   err:" + describeResponse(response));
                    }
                    showNetError();
                }

                @Override
                public void b(int what) {}
            });
        } else if (mCallback != null) {
            mCallback.onError(63233, "login status err");
        }
    }

    /**
     * 在主线程弹出网络异常提示。
     */
    private void showNetError() {
        // The toast goes through FoyoOSSDK.runOnMainThread with a delay of 0 rather than being
        // shown directly. It is used by sendRequest's offline branch and by most failure handlers,
        // so one offline attempt can reach it from both.
        FoyoOSSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showCustomToast(OSApplication.sContext.getString(ResourceUtil.getStringId("fyos_net_error")));
            }
        }, 0);
    }

    /**
     * 从 Google Play 购买数据的 JSON 中提取 developerPayload 字段。
     *
     * @param purchaseData 购买数据 JSON 字符串
     * @return Payload 字符串，解析异常返回空字符串
     */
    private String extractDeveloperPayload(String purchaseData) {
        try {
            // optString returns an empty string when the key is absent, so oid is empty both for
            // unparsable JSON and for a missing developerPayload.
            return new JSONObject(purchaseData).optString("developerPayload");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 将 Google Pay 返回的 {@link OrderParam} 结构序列化为 JSON 字符串，
     * 用于发送至服务器进行验证。
     */
    private String buildReceiptJson(OrderParam orderParam) {
        // If a put throws, the remaining fields are skipped and the object built so far is still
        // returned as a string.
        JSONObject receiptObj = new JSONObject();
        try {
            receiptObj.put("purchaseData", orderParam.purchaseData);
            receiptObj.put("dataSignature", orderParam.dataSignature);
            receiptObj.put("responseCode", orderParam.responseCode);
            receiptObj.put("resultCode", orderParam.resultCode);
            receiptObj.put("currBuyType", orderParam.currBuyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return receiptObj.toString();
    }

    /**
     * 将 Google Pay 购买数据发送至服务器进行验证。
     *
     * <p>拼装并签名请求参数，提交至服务器。根据服务器响应分别回调
     * {@link PayCallback} 或通过 {@link FoyoOSSDK#getPayListener()} 通知
     * CP 支付状态。</p>
     *
     * @param activity  当前 Activity
     * @param orderParam Google Pay 返回的订单参数
     * @param payCallback 支付验证结果回调
     */
    public void verifyGooglePay(final Activity activity, OrderParam orderParam, final PayCallback payCallback) {
        // oid comes from the developerPayload inside purchaseData, and receipt_data carries the
        // whole receipt JSON, including purchaseData itself.
        String oid = extractDeveloperPayload(orderParam.purchaseData);
        String receiptData = buildReceiptJson(orderParam);

        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String tmpUrl = Urls.ApiUrls.getNotifyUrl();
        tmpUrl = transformUrl(tmpUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(tmpUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("receipt_data", receiptData);
        params.put("oid", oid);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        // receipt_data is part of the signed parameters, so the JSON text is signed exactly as it
        // was produced by buildReceiptJson.
        request.c("sign", SignUtils.sign(params, "N:a8arMWEhEMWNaPV:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(activity, activity.getString(ResourceUtil.getStringId("fyos_order_sureing")));
        // what 33. The dialog wraps the verification request in the same way as the login
        // requests.
        sendRequest(33, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                if (code == 200) {
                    Logger.debug("request onSucceed result: " + response.c());
                    // A 200 reply hands payCallback and the body to
                    // ResponseHandler.handleLogoutResult, which decides whether onVerified is
                    // reached.
                    ResponseHandler.handleLogoutResult(payCallback, response.c().toString());
                } else {
                    // Non-200 values and failed requests both report through the pay listener's
                    // onGpStatus, as inner err responseCode : plus the value, or inner err: plus
                    // the response description. payCallback is not called on either path.
                    OSPayListener payListener = FoyoOSSDK.getInstance().getPayListener();
                    if (payListener != null) {
                        payListener.onGpStatus("inner err responseCode : " + code);
                    }
                }
            }

            @Override
            public void b(int what, g response) {
                OSPayListener payListener1 = FoyoOSSDK.getInstance().getPayListener();
                if (payListener1 != null) {
                    payListener1.onGpStatus("inner err:" + describeResponse(response));
                }
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 安全地获取 NoHttp 响应体的字符串描述，用于日志输出。
     */
    private String describeResponse(g response) {
        // This never returns null. A null response gives response is null and a null c() gives o
        // is null. sendRequest's offline branch passes null, so offline failures log the first
        // text.
        if (response != null) {
            Object result = response.c();
            if (result != null) {
                return result.toString();
            }
            return "o is null ";
        }
        return "response is null";
    }

    /**
     * 空实现。
     */
    public void onEvent(String msg, int type) {}

    /**
     * 请求初始化配置，同时上报 SDK 与游戏版本信息。
     *
     * @param mActivity 当前 Activity，用于处理配置结果及获取失败时的错误提示
     */
    public void reportDeviceInfo(final Activity mActivity) {
        // Init is the only signed request here that sends SDK and app versions, as sdk_ver 2.1 and
        // gid_ver from CommonUtil.getAppVersionName().
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getInitUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("tm", timeStamp);
        // zoneid carries SdkConfig.channelId, and gid carries SdkConfig.platformId.
        params.put("zoneid", SdkConfig.channelId);
        params.put("language", LanguageUtil.getLanguage());
        params.put("ver", "v1");
        params.put("sdk_ver", "2.1");
        params.put("gid_ver", CommonUtil.getAppVersionName());
        params.put("gid", SdkConfig.platformId);
        request.c("sign", SignUtils.sign(params, "I:wQSa8txJCtVBE4h6M:$"));
        request.a(params);
        // what 35. No dialog is shown, so a(int) and b(int) are empty.
        sendRequest(35, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {}

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                // A 200 reply passes initFailHandler on to ResponseHandler.handleGlobalConfig. Any
                // other value opens OSInitErrorActivity directly through the handler.
                if (code == 200) {
                    ResponseHandler.handleGlobalConfig(mActivity, initFailHandler, response.c().toString());
                } else {
                    if (initFailHandler != null) {
                        initFailHandler.onInitFail(mActivity);
                    }
                }
                Log.i("OSSDK", "onSucceed responseCode = " + code);
            }

            @Override
            public void b(int what, g response) {
                // When offline, sendRequest calls this with a null response, so the error activity
                // opens without any request having been sent.
                if (initFailHandler != null) {
                    initFailHandler.onInitFail(mActivity);
                }
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {}
        });
    }

    /**
     * 发送短信验证码。
     *
     * @param context       上下文
     * @param apiType       业务类型（apitype 字段）
     * @param phoneCode     国际区号
     * @param mobile        手机号码
     * @param scCallback    短信发送结果回调
     */
    public void sendSmsCode(Context context, String apiType, String phoneCode, String mobile, final SendCodeCallback scCallback) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getSmsCodeSendUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // apitype is passed through unchanged from the caller and signed with the phone fields.
        params.put("apitype", apiType);
        params.put("phone_code", phoneCode);
        params.put("mobile", mobile);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "S:TIDwsqYPmYeFVBt:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, context.getString(ResourceUtil.getStringId("fyos_dialog_sending")));
        // what 36, which is also the code the request-failure path below passes to onError, except
        // on sendRequest's offline path where it is 0.
        sendRequest(36, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                if (code == 200) {
                    Logger.debug("request onSucceed result: " + response.c());
                    ResponseHandler.handleSmsCodeResult(response.c().toString(), scCallback);
                } else {
                    if (scCallback != null) {
                        // The error code is the value of response.b().n() itself, for example 404,
                        // and the message is always netWork.
                        scCallback.onError(code, "netWork");
                    }
                }
            }

            @Override
            public void b(int what, g response) {
                if (scCallback != null) {
                    scCallback.onError(what, describeResponse(response));
                }
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 校验短信验证码。
     *
     * @param context      上下文
     * @param phoneCode    国际区号
     * @param mobile       手机号码
     * @param serial       发送验证码返回的序列号
     * @param code         用户输入的验证码
     * @param vcCallback   校验结果回调
     */
    public void verifySmsCode(final Context context, String phoneCode, String mobile, String serial, String code, final VerifyCodeCallback vcCallback) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getSmsCodeVerifyUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("phone_code", phoneCode);
        params.put("mobile", mobile);
        params.put("serial", serial);
        params.put("smscode", code);
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "V:pu9QTuCujHewoNo:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, context.getString(ResourceUtil.getStringId("fyos_dialog_sending")));
        // what 37. The serial from sendSmsCode and the typed code are sent as serial and smscode.
        sendRequest(37, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                if (code == 200) {
                    // Success or failure is read from the body by ApiResponse.isSuccess, and the
                    // server message is forwarded through getMessage.
                    ApiResponse apiResponse = new ApiResponse(response.c().toString());
                    if (apiResponse.isSuccess()) {
                        if (vcCallback != null) {
                            vcCallback.onSuccess();
                        }
                    } else {
                        if (vcCallback != null) {
                            vcCallback.onError(apiResponse.getMessage());
                        }
                    }
                } else {
                    if (vcCallback != null) {
                        vcCallback.onError("network error！");
                    }
                }
            }

            @Override
            public void b(int what, g response) {
                if (vcCallback != null) {
                    vcCallback.onError(describeResponse(response));
                }
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 手机号码注册。
     *
     * @param context      上下文
     * @param phoneCode    国际区号
     * @param mobile       手机号码
     * @param serial       短信验证码序列号
     * @param code         用户输入的验证码
     * @param password     设置的密码（内部转为 MD5）
     */
    public void registerByPhone(final Context context, String phoneCode, String mobile, String serial, String code, final String password) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getMobileUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("phone_code", phoneCode);
        params.put("mobile", mobile);
        params.put("serial", serial);
        params.put("smscode", code);
        // The password is sent as MD5, as in the email flow, and the plain value is kept for
        // ResponseHandler.handlePhoneRegister.
        params.put("password", SignUtils.md5(password));
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        // This uses the same sign constant as registerByEmail.
        request.c("sign", SignUtils.sign(params, "R:VnHoR9xgeow43CA:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, context.getString(ResourceUtil.getStringId("fyos_dialog_sending")));
        // what 38.
        sendRequest(38, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                if (code == 200) {
                    ResponseHandler.handlePhoneRegister(context, response.c().toString(), password);
                } else {
                    // Failures go to the login listener directly, not through notifyLoginFailed,
                    // so the switch-account listener is never told about a failed phone
                    // registration.
                    OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
                    if (loginListener != null) {
                        loginListener.osLoginFail("netWork error code = " + code);
                    }
                }
            }

            @Override
            public void b(int what, g response) {
                OSLoginListener loginListener = FoyoOSSDK.getInstance().getLoginListener();
                if (loginListener != null) {
                    loginListener.osLoginFail(describeResponse(response));
                }
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 通过手机号重置密码。
     *
     * @param context      上下文
     * @param phoneCode    国际区号
     * @param mobile       手机号码
     * @param serial       短信验证码序列号
     * @param code         用户输入的验证码
     * @param password     新密码（内部转为 MD5）
     */
    public void resetPasswordByPhone(final Context context, String phoneCode, String mobile, String serial, String code, final String password) {
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String targetUrl = Urls.ApiUrls.getPwdResetMobileUrl();
        targetUrl = transformUrl(targetUrl);
        com.yanzhenjie.nohttp.rest.c<String> request = new i(targetUrl, RequestMethod.POST);
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("phone_code", phoneCode);
        params.put("mobile", mobile);
        params.put("serial", serial);
        params.put("smscode", code);
        // The new password is sent as MD5, and the plain value is not used afterwards.
        params.put("password", SignUtils.md5(password));
        params.put("tm", timeStamp);
        params.put("ver", "v1");
        request.c("sign", SignUtils.sign(params, "R:VZMhb4aE05KkiFg:$"));
        request.a(params);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, context.getString(ResourceUtil.getStringId("fyos_dialog_sending")));
        // what 41.
        sendRequest(41, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {
                DialogUtil.showDialog(dialog);
            }

            @Override
            public void a(int what, g response) {
                final int code = response.b().n();
                // Only a value of 200 is acted on. Any other value produces no callback, log or
                // toast, and the request-failure path only shows the toast and logs.
                if (code == 200) {
                    // The 1 marks the phone flow for handleSendCodeResult, as opposed to the 0
                    // used by requestPasswordReset.
                    ResponseHandler.handleSendCodeResult(context, 1, response.c().toString());
                }
            }

            @Override
            public void b(int what, g response) {
                showNetError();
                Log.i("OSSDK", "onFailed = " + describeResponse(response));
            }

            @Override
            public void b(int what) {
                DialogUtil.dismissDialog(dialog);
            }
        });
    }

    /**
     * 上传日志内容至日志服务器。
     * 上传成功后删除本地文件，避免重复上传。
     *
     * @param file 上传成功后删除的本地日志文件
     * @param fileContent 待上传的日志内容
     * @param type 请求标识
     */
    public void uploadLogFile(final File file, String fileContent, int type) {
        // The crash URL is used as is, without transformUrl, a timestamp or a signature. The
        // caller's type doubles as the what value passed to sendRequest.
        String tmpUrl = Urls.TjUrls.getCrashUrl();
        com.yanzhenjie.nohttp.rest.c<String> request = n.a(tmpUrl, RequestMethod.POST);
        // The log text travels as the content parameter. The file itself is not read here, so the
        // caller must pass content that matches the file.
        request.c("content", fileContent);
        sendRequest(type, request, new com.yanzhenjie.nohttp.rest.b() {
            @Override
            public void a(int what) {}

            @Override
            public void a(int what, g response) {
                // The file is deleted only when response.b().n() is 200. On any other value, a
                // failure or the offline branch, it stays on disk.
                if (response.b().n() == 200) {
                    file.delete();
                }
            }

            @Override
            public void b(int what, g response) {
                Log.i("OSSDK", " s   =  " + describeResponse(response));
                showNetError();
            }

            @Override
            public void b(int what) {}
        });
    }

}
