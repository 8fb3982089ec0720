// Stand-in for the Google Play billing client's order data (not rebuilt).
package com.google.pay;

public class OrderParam {
    public String currBuyType;
    public String purchaseData;
    public String dataSignature;
    public int responseCode;
    public int resultCode;

    @Override
    public String toString() {
        return "OrderParam{currBuyType=" + currBuyType + ", purchaseData=" + purchaseData
                + ", dataSignature=" + dataSignature + ", responseCode=" + responseCode
                + ", resultCode=" + resultCode + "}";
    }
}
