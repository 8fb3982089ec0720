/*
 * Holds two changeable base URLs, one for the API server and one for the tj server, and builds
 * endpoint URLs by appending fixed relative paths. setBaseUrl replaces a base at runtime and adds
 * a trailing slash if needed. Every getter reads the current base on each call, so URLs built
 * after a change use the new base. The bases are public static fields, shared by every caller.
 */
package com.melretec.ossdk.agent.response;

/*
*  external url definition
* */
public class Urls {
    public static class ApiUrls {
        /**
         * Public, so a direct assignment skips the trailing-slash handling in setBaseUrl.
         */
        public static String baseUrl = "https://api.gamesdk.example/";
        private static String quickLoginPath = "user/sdk/v1/quick_login";
        private static String bindPath = "user/sdk/v1/bind";
        private static String regPath = "user/sdk/v1/reg";
        private static String loginPath = "user/sdk/v1/login";
        private static String ckLoginPath = "user/sdk/v1/cklogin";
        private static String pwdModifyPath = "user/sdk/v1/pwd_modify";
        private static String pwdResetPath = "user/sdk/v1/pwd_reset";
        private static String emailAuthPath = "user/sdk/v1/email_auth";
        private static String authLoginPath = "user/sdk/v1/auth_login";
        /**
         * An absolute URL, not joined to baseUrl.
         */
        private static String agreementUrl = "https://www.gamesdk.example/agreement.html";
        /**
         * Ends in a slash, so getFloatingUrl returns a directory-style URL under the base.
         */
        private static String floatingPath = "floating/";
        private static String orderPath = "pay/sdk/v1/order";
        private static String notifyPath = "pay/sdk/v1/notify";
        private static String queryPath = "pay/sdk/v1/query";
        private static String initPath = "client/sdk/v1/init";
        private static String smsCodeSendPath = "user/sdk/v1/sms_code_send";
        private static String smsCodeVerifyPath = "user/sdk/v1/sms_code_verify";
        private static String mobilePath = "user/sdk/v1/mobile";
        private static String smsLoginPath = "user/sdk/v1/sms_login";
        private static String bindMobilePath = "user/sdk/v1/bindmobile";
        private static String pwdResetMobilePath = "user/sdk/v1/pwd_reset_mobile";

        /**
         * An empty string leaves the base unchanged; any other value is stored with exactly one
         * trailing slash added if it lacks one, so a value ending in "api" becomes "api/" while
         * "api/" stays as it is.
         */
        public static void setBaseUrl(String url) {
            if("".equals(url))
                return;
            baseUrl= "";
            baseUrl = url;
            // Checks only the last character, so a value that already ends in a slash is never
            // doubled.
            if(!baseUrl.substring(baseUrl.length() - 1).equals("/")) {
                baseUrl = baseUrl + "/";
            }
        }

        public static String getBaseUrl() {
            return baseUrl;
        }

        public static String getQuickLoginUrl() {
            return getBaseUrl() + quickLoginPath;
        }

        public static String getRegUrl() {
            return getBaseUrl() + regPath;
        }

        public static String getLoginUrl() {
            return getBaseUrl() + loginPath;
        }

        public static String getCkLoginUrl() {
            return getBaseUrl() + ckLoginPath;
        }

        public static String getPwdResetUrl() {
            return getBaseUrl() + pwdResetPath;
        }

        public static String getAuthLoginUrl() { return getBaseUrl() + authLoginPath; }

        public static String getFloatingUrl() {
            return getBaseUrl() + floatingPath;
        }

        public static String getOrderUrl() {
            return getBaseUrl() + orderPath;
        }

        public static String getNotifyUrl() {
            return getBaseUrl() + notifyPath;
        }

        public static String getInitUrl() {
            return getBaseUrl() + initPath;
        }

        public static String getSmsCodeSendUrl() {
            return getBaseUrl() + smsCodeSendPath;
        }

        public static String getSmsCodeVerifyUrl() {
            return getBaseUrl() + smsCodeVerifyPath;
        }

        public static String getMobileUrl() {
            return getBaseUrl() + mobilePath;
        }

        public static String getPwdResetMobileUrl() {
            return getBaseUrl() + pwdResetMobilePath;
        }
    }

    /**
     * Works like ApiUrls, but with its own independent base URL.
     */
    public static class TjUrls {
        public static String baseUrl = "https://tj.gamesdk.example/";
        public static void setBaseUrl(String url) {
            if("".equals(url))
                return;
            baseUrl = url;
            if(!baseUrl.substring(baseUrl.length() - 1).equals("/"))
                baseUrl = baseUrl + "/";
        }

        /**
         * Private, so outside code reaches this base only through the endpoint getters or the
         * public field.
         */
        private static String getBaseUrl() {
            return baseUrl;
        }

        /**
         * The endpoint paths are written inline rather than kept in fields.
         */
        public static String getClientUrl() {
            return getBaseUrl() + "tj/sdk/v1/client";
        }

        public static String getCrashUrl() {
            return getBaseUrl() + "tj/sdk/v1/crash";
        }
    }
}
