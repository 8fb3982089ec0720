/*
 * Process-wide singleton that holds the current GlobalBean and turns its string flags into typed
 * answers for the login screens. init swaps in a new bean, points the API and statistics base URLs
 * at its domains, and, when HTTPDNS is on, may register the API host for probing and
 * pre-resolution. Every getter tolerates a null bean or null parts and falls back to a fixed
 * default, so screens can read settings before init has run.
 */
package com.melretec.ossdk.agent.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.probe.IPProbeItem;
import com.melretec.ossdk.agent.response.ApiClient;
import com.melretec.ossdk.agent.response.Urls;
import com.melretec.ossdk.agent.util.CommonUtil;
import com.melretec.ossdk.agent.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigManager {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * guarantees a single instance even across threads.
     */
    private static class InstanceHolder {
        public static ConfigManager instance = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }



    /* 私有构造 */
    private ConfigManager() {
        // Field initialisers run before this body, so config already exists here; agreement starts
        // null in GlobalBean and is filled so that reads before init see an unagreed, empty
        // agreement.
        config.phonecode = new ArrayList<>();
        config.agreement = new GlobalBean.Agreement();
    }

    private GlobalBean config = new GlobalBean();
    /**
     * Static, while config belongs to the instance; once init has run, it stays true for the
     * process.
     */
    private static boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void init(GlobalBean config) {
        // The caller's bean is kept by reference, so later changes to its fields show through
        // every getter.
        this.config = config;
        initialized = true;
        Urls.ApiUrls.setBaseUrl(config.apiDomain);
        Urls.TjUrls.setBaseUrl(config.tjDomain);

        if (!isHttpDnsEnabled()) {
            return;
        }

        // init httpdns
        if (!Urls.ApiUrls.getBaseUrl().equals(config.apiDomain)) {
            HttpDnsService httpDnsService = ApiClient.getInstance().getDnsService();
            if (httpDnsService != null) {
                // 设置预解析域名
                List<IPProbeItem> list = new ArrayList<IPProbeItem>();
                // Probes port 443 on the host part of apiDomain, and pre-resolves that host.
                list.add(new IPProbeItem(CommonUtil.getUrlHost(config.apiDomain), 443));
                httpDnsService.setIPProbeList(list);
                httpDnsService.setPreResolveHosts(new ArrayList<String>(Arrays.asList(CommonUtil.getUrlHost(config.apiDomain))));
                ApiClient.getInstance().prefetchBaseHost();
            }
        }
    }

    private int accountType; // 账号类型 0邮箱，1手机，2手机或邮箱

    public int getAccountHint() {
        // Maps 0 to the email hint, 1 to the phone hint and 2 to the phone-or-email hint; any
        // other value looks up a resource named by an empty string.
        if (accountType == 0) {
            return ResourceUtil.getStringId("fyos_eg_email");
        } else if (accountType == 1) {
            return ResourceUtil.getStringId("fyos_please_input_phone_num");
        } else if (accountType == 2) {
            return ResourceUtil.getStringId("fyos_please_input_num_or_email");
        } else {
            return ResourceUtil.getStringId("");
        }
    }

    public boolean isAgreementAccepted() {
        if (config == null || config.agreement == null) {
            return false;
        }
        return "1".equals(config.agreement.agreed);
    }

    public String getAgreementContent() {
        if (config == null || config.agreement == null) {
            return "";
        }
        return config.agreement.content;
    }

    public String getAreaCodeJson() {
        // Returns "{}" instead of an empty string, so callers parsing JSON get an empty object.
        if (config == null || config.getAreaCodeJson().isEmpty()) {
            return "{}";
        }
        return config.getAreaCodeJson();
    }

    public List<AreaCode> getPhoneCodes() {
        if (config == null || config.phonecode == null) {
            return new ArrayList<>();
        }
        return config.phonecode;
    }

    public String getMobile() {
        if (config == null) {
            return "";
        }
        return config.mobile;
    }

    public boolean isMobileEnabled() {
        if (config == null) {
            return false;
        }
        return "1".equals(config.mobile);
    }

    public boolean isPasswordEnabled() {
        if (config == null) {
            return false;
        }
        return "1".equals(config.password);
    }

    public boolean isFloatingEnabled() {
        if (config == null) {
            return false;
        }
        return "1".equals(config.floating);
    }

    public String getBindTips() {
        // Normalises bindtips to "0", "1" or "2"; any other value, or a missing bean, yields "0".
        if (config != null && "0".equals(config.bindtips)) {
            return "0";
        } else if (config != null && "1".equals(config.bindtips)) {
            return "1";
        } else if (config != null && "2".equals(config.bindtips)) {
            return "2";
        }
        return "0";
    }

    public String getAreaCode(Context context) {
        if (config == null || config.phonecode == null || config.phonecode.isEmpty()) {
            return ResourceUtil.getString("fyos_area");
        }
        // Example: a SIM with ISO "cn" gives "+86", which is returned only if some AreaCode in
        // phonecode has code "+86"; otherwise the fyos_area text is returned.
        String countrycode = getCountryCodeFromSim(context);
        for (AreaCode item: config.phonecode) {
            if (item.code.equals(countrycode)) {
                return item.code;
            }
        }
        return ResourceUtil.getString("fyos_area");
    }

    public String getCountryCodeFromSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso(); // 获取国家代码，如：cn

        if (countryCode == null) {
            return ResourceUtil.getString("fyos_area");
        }
        // Lowercased so that "CN" and "cn" both match. A null ISO gives fyos_area, while an
        // unlisted country gives the different fyos_area_code resource.
        switch (countryCode.toLowerCase()) {
            case "mo":
                return "+853";
            case "hk":
                return "+852";
            case "tw":
                return "+886";
            case "sg":
                return "+65";
            case "my":
                return "+60";
            case "cn":
                return "+86";
            default:
                return ResourceUtil.getString("fyos_area_code");
        }
    }

    public boolean isHttpDnsEnabled() {
        if (config == null) {
            return false;
        }
        return "1".equals(config.httpDns);
    }
}
