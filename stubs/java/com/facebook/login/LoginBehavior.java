// Stand-in for Facebook's LoginBehavior (sign-in SDK, not rebuilt).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, WEB_ONLY
}
