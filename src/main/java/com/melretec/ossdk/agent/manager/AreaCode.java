package com.melretec.ossdk.agent.manager;

/**
 * One phone area code from the init config, e.g. code "+86".
 */
public class AreaCode {
    public String code;
    public String name;
}
