/*
 * Plain value object for one payment outcome; the constructor sets every field to an empty string,
 * so unset values print as '' in toString instead of null.
 */
package com.melretec.ossdk.agent.model;

public class PayResult {

    // 商品Id
    public String goodsId;

    // 平台订单Id
    public String platformOrderId;

    // 说明
    public String message;

    public String ext;

    public PayResult() {
        goodsId = "";
        platformOrderId = "";
        message = "";
        ext = "";
    }

    @Override
    public String toString() {
        return "PayResult{" +
                "goodsId='" + goodsId + '\'' +
                ", platformOrderId='" + platformOrderId + '\'' +
                ", message='" + message + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
