package com.melretec.ossdk.agent.model;

/**
 * Login result handed to the game's login and switch-account listeners.
 */
public class LoginRequest {
    public String uid;
    public String token;
    public String nickName;
    // JSON 文本，如 {"isVisitor":true}
    public String extra;
}
