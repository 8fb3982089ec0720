// Stand-in for Facebook's DefaultAudience (sign-in SDK, not rebuilt).
package com.facebook.login;

public enum DefaultAudience {
    ONLY_ME, FRIENDS, EVERYONE
}
