package com.melretec.ossdk.agent.model;

/**
 * Role data the game submits. type 10 create, 11 select, 12 upgrade.
 */
public class FyosRoleInfo {
    public int type;
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String roleVipLevel = "";
    public String roleCreateTime = "";
    public String serverId = "";
    public String serverName = "";
}
