package com.melretec.ossdk.agent.manager;

import java.io.Serializable;

/**
 * One phone area code from the init config, e.g. code "+86".
 */
public class AreaCode implements Serializable {
    public String code;
    public String name;
}
