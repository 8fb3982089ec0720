package org.cocos2dx.lua;

/**
 * Marks a handler that speaks the script's request protocol (sdkCmd, data, retType, retCode).
 */
public interface PfProtocol {
}
