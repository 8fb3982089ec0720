/*
 * Carries one purchase order as plain strings, with getters and setters. Every field starts as an
 * empty string, so a field never set reads back as "" rather than null; only a setter called with
 * null can make a getter return null. No value is parsed or checked here: the price, server id and
 * extension text are stored exactly as passed.
 */
package com.melretec.ossdk.agent.model;

/**
 * One purchase request: what the game passes in, plus the store price and the server order id.
 */
public class OSOrderParam {
    private String goodsId = "";
    private String goodsName = "";
    /**
     * The price stays text in whatever format the caller gives; nothing here turns it into a
     * number.
     */
    private String goodsPrice = "";
    private String cpOrderId = "";
    private String tppUnit = "";
    private String sId = "";
    private String roleId = "";
    private String roleName = "";
    private String ext = "";
    private String osOrderId = "";

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getTppUnit() {
        return tppUnit;
    }

    public void setTppUnit(String tppUnit) {
        this.tppUnit = tppUnit;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setOsOrderId(String osOrderId) {
        this.osOrderId = osOrderId;
    }
}
